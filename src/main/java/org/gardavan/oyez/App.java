/*
 * Prints a fixed greeting to standard output and then exits.
 */
package org.gardavan.oyez;

/**
 * Hello world!
 */
public class App {
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }
}
