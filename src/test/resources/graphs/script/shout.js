// A dependency of javascript.xml's variant: a function its script calls.
function shout(s) {
    return s.toUpperCase() + "!";
}
