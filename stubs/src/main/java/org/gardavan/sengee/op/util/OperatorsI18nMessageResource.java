// Stand-in for the maker's OperatorsI18nMessageResource: only the members this project calls.
package org.gardavan.sengee.op.util;

/**
 * Operator messages by code. The maker's message bundles are not here, so a message is its code
 * followed by its arguments.
 */
public abstract class OperatorsI18nMessageResource {
    /**
     * E.g. format("00000003.msg", "ifelse", "a >") gives "00000003.msg: ifelse, a >".
     */
    public static String format(String code, Object... args) {
        StringBuilder sb = new StringBuilder(code);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }

    /**
     * The operator's alias, then the arguments: format("00000019.msg", "seg", new Object[] {url})
     * gives "00000019.msg: seg, <url>".
     */
    public static String format(String code, String alias, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = alias;
        System.arraycopy(args, 0, all, 1, args.length);
        return format(code, all);
    }
}
