/*
 * Turns a script operator symbol into a numeric code: 1-4 for + - * /, 5-10 for the comparisons,
 * 11-13 for ! & |, 14 and 15 for the parentheses, and 0 for anything else. isConditional and
 * isComparison classify operators by that code.
 */
package unnamed;

public final class Operator
extends ScriptValue {
    private byte opCode = 0;
    private String symbol = null;

    /**
     * Symbols are matched whole, so ">=" gets 8 rather than the code of ">"; a null symbol throws
     * NullPointerException.
     */
    public Operator(String sym) {
        this.symbol = sym;
        if (sym.equals("+")) {
            this.opCode = 1;
        } else if (sym.equals("-")) {
            this.opCode = 2;
        } else if (sym.equals("*")) {
            this.opCode = 3;
        } else if (sym.equals("/")) {
            this.opCode = 4;
        } else if (sym.equals(">")) {
            this.opCode = 5;
        } else if (sym.equals("<")) {
            this.opCode = 6;
        } else if (sym.equals("=")) {
            this.opCode = 7;
        } else if (sym.equals(">=")) {
            this.opCode = 8;
        } else if (sym.equals("<=")) {
            this.opCode = 9;
        } else if (sym.equals("<>")) {
            this.opCode = 10;
        } else if (sym.equals("!")) {
            this.opCode = 11;
        } else if (sym.equals("(")) {
            this.opCode = 14;
        } else if (sym.equals(")")) {
            this.opCode = 15;
        } else if (sym.equals("&")) {
            // & and | are tested after the parentheses but take codes 12 and 13, below them.
            this.opCode = 12;
        } else if (sym.equals("|")) {
            this.opCode = 13;
        } else {
            this.opCode = 0;
        }
    }

    public byte getOpCode() {
        return this.opCode;
    }

    public String getName() {
        return this.symbol;
    }

    /**
     * Covers the comparisons plus the logical codes 11-13; arithmetic, parentheses and unknown
     * symbols give false.
     */
    public boolean isConditional() {
        if (this.opCode == 5 || this.opCode == 6 || this.opCode == 7 || this.opCode == 8 || this.opCode == 9 || this.opCode == 10 || this.opCode == 11 || this.opCode == 12 || this.opCode == 13) {
            return true;
        }
        return false;
    }

    public boolean isComparison() {
        if (this.opCode == 5 || this.opCode == 6 || this.opCode == 7 || this.opCode == 8 || this.opCode == 9 || this.opCode == 10) {
            return true;
        }
        return false;
    }
}
