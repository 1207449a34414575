/*
 * Compiles script text into Node trees, then runs them by walking the trees. compile tokenizes the
 * whole source into tokens and tokenPos, then a recursive-descent parser turns them into
 * statements. load queues <s> programs in pending, and runScript drains that queue before running
 * its own script, whose tree is cached by its text. execute and evaluate share the globals,
 * functions and locals tables with the returning/result pair, which call and run save and reset.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The interpreter of the scripts in forms: the text of <s>, and the attributes open, run, close,
 * ob (form) and oc, ot, of (link). One ScriptInterpreter belongs to one form; its variables and
 * functions live as long as the form. The built-in functions are those of the builtins
 * (ScriptCommands).
 *
 * Syntax:
 *   program    { statement }
 *   statement  function NAME ( [NAME {, NAME}] ) { statements }   defines a function
 *              if EXPR BODY [else BODY]
 *              while EXPR BODY
 *              return [EXPR]
 *              dim NAME [EXPR] {[EXPR]}         an array of 0s, e.g. dim a[3][2]
 *              NAME {[EXPR]} = EXPR             assignment (only at the start of a statement)
 *              EXPR                             e.g. a call: setText('w', 'text')
 *              each may end with ';'; BODY is one statement or { statements }
 *   EXPR       operators from low to high: |   &   = <> < > <= >=   + -   * /   and the unary
 *              ! and -; ( ) group. & and | stop early. Inside an expression = compares.
 *   values     integers (12, 0xFF0000), strings ('..' or "..", \ escapes the next character,
 *              \n is a new line), true, false, null, NAME, NAME[EXPR].., NAME(args)
 *   // starts a comment that runs to the end of the line.
 * + adds two integers and otherwise joins the texts (null gives ""); - * / read text as an
 * integer. = and <> compare as integers when one side is an integer, else as text. if and while
 * take true, a non-zero integer or a non-empty text as true. Variables are global to the form,
 * except a function's parameters; the link scripts oc and of find the built command in cmd.
 * A call looks for a function defined in the scripts first, then for a built-in; built-in names
 * ignore letter case, other names do not. The statements of <s> outside functions run before the
 * first script that the form runs. An error stops the script and is printed.
 * In XML write < and & as &lt; and &amp; (or put <s> in CDATA). ob is cut at its first ':', so
 * its script holds no ':'.
 * Example: oc="action('g:logon:' + getText('name') + ':' + getVal('password'))"
 */
public class ScriptInterpreter {
    /**
     * Kind tags for Node. execute handles the statement kinds and passes every other kind to
     * evaluate, which accepts only the value kinds.
     */
    private static final int LITERAL = 0;
    private static final int VARIABLE = 1;
    private static final int CALL = 2;
    private static final int BINARY = 3;
    private static final int NOT = 4;
    private static final int NEGATE = 5;
    private static final int INDEX = 6;
    private static final int ASSIGN = 7;
    private static final int DIM = 8;
    private static final int IF = 9;
    private static final int WHILE = 10;
    private static final int RETURN = 11;
    private static final int BLOCK = 12;
    private static final int FUNCTION = 13;

    /**
     * One shared instance. It stands for the word null, for missing call arguments, for a bare
     * return and for a built-in that returns Java null.
     */
    private static final ScriptValue NULL = new NullValue();

    /**
     * Stays null until setBuiltins; until then every call that is not to a script function fails
     * as an unknown function.
     */
    private BuiltinFunctions builtins = null;
    /**
     * Maps names to ScriptValues. Hashtable rejects null values, so absence is how an unset
     * variable is represented.
     */
    private Hashtable globals = new Hashtable();
    /**
     * Filled only when a function statement executes, not when it is compiled, so a function can
     * be called only after its definition has run; a later definition replaces an earlier one of
     * the same name.
     */
    private Hashtable functions = new Hashtable();
    /**
     * Keyed by the exact source string, so repeated runs of the same attribute text reuse one
     * tree.
     */
    private Hashtable compiled = new Hashtable();
    /**
     * Null at script level. A call installs a fresh table holding only its parameters, so a
     * function never sees its caller's parameters, only its own and the globals.
     */
    private Hashtable locals = null;
    /**
     * Programs from load, run in the order they were queued.
     */
    private Vector pending = new Vector();
    /**
     * Set by a return statement; block, while and run loops test it to stop early, and call and
     * run clear it afterwards.
     */
    private boolean returning = false;
    private ScriptValue result = null;

    // the token list of the source being parsed
    private Vector tokens;
    /**
     * Character offset of each token, kept in step with tokens for error messages; grown by
     * doubling in addToken.
     */
    private int[] tokenPos;
    /**
     * Index of the next unread token; the parser advances it and sometimes rewinds it.
     */
    private int at;
    private String source;

    /**
     * One node class for every kind. name holds the variable, call, dim or function name; value
     * holds a literal or, for BINARY, the Operator; params is set only for FUNCTION.
     */
    private static final class Node {
        int kind;
        String name;
        ScriptValue value;
        Node[] kids;
        String[] params;

        Node(int kind, String name, ScriptValue value, Node[] kids) {
            this.kind = kind;
            this.name = name;
            this.value = value;
            this.kids = kids;
        }
    }

    public ScriptInterpreter() {
    }

    /**
     * Takes the form's script (the text of <s>; null when it is empty). Its functions and
     * statements come into effect before the next script runs.
     */
    public void load(String code) {
        // A compile error is printed inside compile, which then returns null, so nothing is
        // queued.
        if (code != null) {
            Node[] program = compile(code);
            if (program != null) {
                pending.addElement(program);
            }
        }
    }

    public void setBuiltins(BuiltinFunctions builtins) {
        this.builtins = builtins;
    }

    /**
     * Sets a variable, as the link does with cmd before its script runs.
     */
    public void setVariable(String name, ScriptValue value) {
        // A null value removes the entry because Hashtable cannot store null; a later read then
        // fails with "unknown variable".
        if (value == null) {
            globals.remove(name);
        } else {
            globals.put(name, value);
        }
    }

    /**
     * Runs a script.
     */
    public void runScript(String code) {
        if (code == null) {
            return;
        }
        // Each queued program is removed before it runs, so it runs once even if it fails.
        // Draining first means the functions and variables it defines exist before the requested
        // script.
        while (pending.size() > 0) {
            Node[] program = (Node[])pending.elementAt(0);
            pending.removeElementAt(0);
            run(program, "<s>");
        }
        // Only successful compiles are cached, so text that fails to compile is compiled and
        // reported again on every run.
        Node[] program = (Node[])compiled.get(code);
        if (program == null) {
            program = compile(code);
            if (program == null) {
                return;
            }
            compiled.put(code, program);
        }
        run(program, code);
    }

    /**
     * Takes the first of the evaluated arguments out of args; null when none is left.
     */
    public static ScriptValue nextArgument(Vector args) {
        // Built-ins call this to consume their arguments left to right; it shrinks the vector it
        // is given.
        if (args.size() == 0) {
            return null;
        }
        ScriptValue arg = (ScriptValue)args.elementAt(0);
        args.removeElementAt(0);
        return arg;
    }

    private void run(Node[] program, String code) {
        // locals is cleared so a script started while a function call is active still runs at
        // global scope; the caller's locals come back in finally.
        Hashtable saved = locals;
        try {
            locals = null;
            // A top-level return ends the program; finally clears the flag and result.
            for (int i = 0; i < program.length && !returning; ++i) {
                execute(program[i]);
            }
        } catch (RuntimeException e) {
            // The error is printed and not rethrown; statements that already ran keep their
            // effects.
            System.out.println("script error: " + e + " in: " + code);
        } finally {
            returning = false;
            result = null;
            locals = saved;
        }
    }

    // ---------------------------------------------------------------- tokens

    private Node[] compile(String code) {
        // Parser state lives in fields, so it is set up here and tokens and source are released in
        // finally.
        source = code;
        tokens = new Vector();
        tokenPos = new int[16];
        at = 0;
        try {
            tokenize(code);
            Vector statements = new Vector();
            // Top-level statements are parsed until every token is used.
            while (at < tokens.size()) {
                statements.addElement(statement());
            }
            Node[] program = new Node[statements.size()];
            statements.copyInto(program);
            return program;
        } catch (RuntimeException e) {
            // The message ends with the character offset produced by error().
            System.out.println("script error: " + e.getMessage() + " in: " + code);
            return null;
        } finally {
            tokens = null;
            source = null;
        }
    }

    private void addToken(Object token, int position) {
        if (tokens.size() == tokenPos.length) {
            // Capacity doubles: 16, 32, 64 and so on, copying the old offsets.
            int[] bigger = new int[tokenPos.length << 1];
            System.arraycopy(tokenPos, 0, bigger, 0, tokenPos.length);
            tokenPos = bigger;
        }
        tokenPos[tokens.size()] = position;
        tokens.addElement(token);
    }

    /**
     * Letters, underscore and any character above 127, plus digits when not first. The parser uses
     * the first character to tell name tokens from punctuation, which are also Strings.
     */
    private static boolean isNameChar(char c, boolean first) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c > 127
                || !first && c >= '0' && c <= '9';
    }

    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            // Spaces, tabs, newlines and all other control characters separate tokens.
            if (c <= ' ') {
                ++i;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                // The comment ends before the newline, which the next pass skips as whitespace.
                while (i < n && s.charAt(i) != '\n') {
                    ++i;
                }
            } else if (c >= '0' && c <= '9') {
                // The 0x form is parsed as a long and cast to int, so 0xFFFFFFFF wraps to -1. "0x"
                // with no digits gives an empty substring, and Long.parseLong throws, which
                // compile reports.
                if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                    i += 2;
                    while (i < n && Character.digit(s.charAt(i), 16) >= 0) {
                        ++i;
                    }
                    addToken(new IntValue((int)Long.parseLong(s.substring(start + 2, i), 16)), start);
                } else {
                    while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                        ++i;
                    }
                    addToken(new IntValue(s.substring(start, i)), start);
                }
            } else if (isNameChar(c, true)) {
                while (i < n && isNameChar(s.charAt(i), false)) {
                    ++i;
                }
                String word = s.substring(start, i);
                // true, false and null become value tokens here. Every other word stays a String,
                // keywords included, and the parser matches keywords with isWord.
                if (word.equals("true") || word.equals("false")) {
                    addToken(new BooleanValue(word), start);
                } else if (word.equals("null")) {
                    addToken(NULL, start);
                } else {
                    addToken(word, start);
                }
            } else if (c == '\'' || c == '"') {
                StringBuffer sb = new StringBuffer();
                ++i;
                // The string ends only at the same quote character, so the other quote can appear
                // inside. A backslash takes the next character literally, except that n becomes a
                // newline: 'it\'s' gives it's.
                while (i < n && s.charAt(i) != c) {
                    char ch = s.charAt(i++);
                    if (ch == '\\' && i < n) {
                        ch = s.charAt(i++);
                        if (ch == 'n') {
                            ch = '\n';
                        }
                    }
                    sb.append(ch);
                }
                // The input ended before the closing quote.
                if (i >= n) {
                    throw error("unterminated string", start);
                }
                ++i;
                addToken(new StringValue(sb.toString()), start);
            } else if ("{}[],;".indexOf(c) >= 0) {
                addToken(String.valueOf(c), start);
                ++i;
            } else if ("+-*/=<>!&|()".indexOf(c) >= 0) {
                String op = String.valueOf(c);
                // Only <=, >= and <> are two-character operators. "=<" gives two tokens, = and <.
                if (i + 1 < n && (c == '<' || c == '>') && s.charAt(i + 1) == '='
                        || c == '<' && i + 1 < n && s.charAt(i + 1) == '>') {
                    op = s.substring(i, i + 2);
                }
                addToken(new Operator(op), start);
                i += op.length();
            } else {
                // Any other character, such as '.' or '#', stops compilation.
                throw error("unexpected character '" + c + "'", start);
            }
        }
    }

    private RuntimeException error(String message, int position) {
        return new RuntimeException(message + " at " + position);
    }

    private RuntimeException error(String message) {
        // At the end of the tokens the reported position is the source length.
        return error(message, at < tokens.size() ? tokenPos[at] : source.length());
    }

    private Object peek() {
        return at < tokens.size() ? tokens.elementAt(at) : null;
    }

    private boolean isWord(String word) {
        Object t = peek();
        return t instanceof String && t.equals(word);
    }

    private boolean isOperator(int opCode) {
        Object t = peek();
        return t instanceof Operator && ((Operator)t).getOpCode() == opCode;
    }

    private void expectWord(String word) {
        if (!isWord(word)) {
            throw error("'" + word + "' expected");
        }
        ++at;
    }

    private void expectOperator(int opCode, String symbol) {
        if (!isOperator(opCode)) {
            throw error("'" + symbol + "' expected");
        }
        ++at;
    }

    private String name() {
        Object t = peek();
        // A String token counts as a name when its first character can start one; punctuation
        // tokens fail this test.
        if (!(t instanceof String) || !isNameChar(((String)t).charAt(0), true)) {
            throw error("name expected");
        }
        ++at;
        return (String)t;
    }

    // ---------------------------------------------------------------- parser

    private Node statement() {
        Node node;
        if (isWord("{")) {
            node = block();
        } else if (isWord("function")) {
            ++at;
            node = new Node(FUNCTION, name(), null, null);
            // Opcode 14 is '(' and 15 is ')', as the error texts show. An immediate ')' gives a
            // function with no parameters.
            expectOperator(14, "(");
            Vector params = new Vector();
            while (!isOperator(15)) {
                if (params.size() > 0) {
                    expectWord(",");
                }
                params.addElement(name());
            }
            // The ')' is skipped. A function's body must be a braced block.
            ++at;
            node.params = new String[params.size()];
            params.copyInto(node.params);
            node.kids = new Node[] {block()};
        } else if (isWord("if")) {
            ++at;
            // The condition is a whole expression; parentheses are allowed but only act as
            // grouping.
            Node condition = expression(1);
            Node then = body();
            Node otherwise = null;
            if (isWord("else")) {
                ++at;
                otherwise = body();
            }
            node = new Node(IF, null, null, new Node[] {condition, then, otherwise});
        } else if (isWord("while")) {
            ++at;
            Node condition = expression(1);
            node = new Node(WHILE, null, null, new Node[] {condition, body()});
        } else if (isWord("return")) {
            ++at;
            Node value = null;
            // The value is optional: it is absent at the end of input or before ';' or '}'.
            if (peek() != null && !isWord(";") && !isWord("}")) {
                value = expression(1);
            }
            node = new Node(RETURN, null, null, new Node[] {value});
        } else if (isWord("dim")) {
            ++at;
            String arrayName = name();
            Vector sizes = new Vector();
            // At least one bracketed size is required.
            do {
                expectWord("[");
                sizes.addElement(expression(1));
                expectWord("]");
            } while (isWord("["));
            Node[] kids = new Node[sizes.size()];
            sizes.copyInto(kids);
            node = new Node(DIM, arrayName, null, kids);
        } else {
            // Assignment is found by backtracking. The code reads a name and its index suffixes,
            // and if '=' follows, this is an assignment. Otherwise at returns to start and the
            // whole statement is parsed as an expression. For example, "f(x)" reads f, sees '('
            // rather than '=', and is reparsed as a call.
            int start = at;
            node = null;
            if (peek() instanceof String && isNameChar(((String)peek()).charAt(0), true)) {
                Node target = postfix(new Node(VARIABLE, name(), null, null));
                if (isOperator(7)) {
                    ++at;
                    node = new Node(ASSIGN, null, null, new Node[] {target, expression(1)});
                } else {
                    at = start;
                }
            }
            if (node == null) {
                node = expression(1);
            }
        }
        // A trailing ';' is optional and is skipped when present.
        if (isWord(";")) {
            ++at;
        }
        return node;
    }

    private Node body() {
        return isWord("{") ? block() : statement();
    }

    private Node block() {
        expectWord("{");
        Vector statements = new Vector();
        // Statements run up to the matching '}'; reaching the end of input first is an error.
        while (!isWord("}")) {
            if (peek() == null) {
                throw error("'}' expected");
            }
            statements.addElement(statement());
        }
        ++at;
        Node[] kids = new Node[statements.size()];
        statements.copyInto(kids);
        return new Node(BLOCK, null, null, kids);
    }

    /**
     * 1 for |, 2 for &, 3 for the comparisons, 4 for + and -, 5 for * and /; 0 for the rest.
     */
    private static int precedence(Operator op) {
        int code = op.getOpCode();
        if (code == 13) {
            return 1;
        } else if (code == 12) {
            return 2;
        } else if (op.isComparison()) {
            return 3;
        } else if (code == 1 || code == 2) {
            return 4;
        } else if (code == 3 || code == 4) {
            return 5;
        }
        return 0;
    }

    /**
     * Precedence climbing. The right operand is parsed at p + 1, so equal operators group to the
     * left: a - b - c is (a - b) - c. '(', ')' and '!' have precedence 0 and end the loop.
     */
    private Node expression(int minPrecedence) {
        Node left = unary();
        while (peek() instanceof Operator) {
            Operator op = (Operator)peek();
            int p = precedence(op);
            if (p == 0 || p < minPrecedence) {
                break;
            }
            ++at;
            // For 1 + 2 * 3: '+' has precedence 4, so the right side is parsed at 5; it reads 2,
            // sees '*' at 5 and builds 2 * 3, giving 1 + (2 * 3).
            left = new Node(BINARY, null, op, new Node[] {left, expression(p + 1)});
        }
        return left;
    }

    private Node unary() {
        Object t = peek();
        if (t == null) {
            throw error("value expected");
        }
        // The token is consumed first; when it is not a value, the decrement before the final
        // error points the message at it.
        ++at;
        if (t instanceof Operator) {
            int code = ((Operator)t).getOpCode();
            // Opcode 11 is ! and 2 is -. Unary operators bind tighter than any binary one, so -a *
            // b is (-a) * b.
            if (code == 11) {
                return new Node(NOT, null, null, new Node[] {unary()});
            } else if (code == 2) {
                return new Node(NEGATE, null, null, new Node[] {unary()});
            } else if (code == 14) {
                Node inner = expression(1);
                expectOperator(15, ")");
                return postfix(inner);
            }
        } else if (t instanceof ScriptValue) {
            return new Node(LITERAL, null, (ScriptValue)t, null);
        } else if (isNameChar(((String)t).charAt(0), true)) {
            String word = (String)t;
            // A name immediately followed by '(' is a call; a bracketed index can follow the call.
            if (isOperator(14)) {
                ++at;
                Vector args = new Vector();
                while (!isOperator(15)) {
                    if (args.size() > 0) {
                        expectWord(",");
                    }
                    args.addElement(expression(1));
                }
                ++at;
                Node[] kids = new Node[args.size()];
                args.copyInto(kids);
                return postfix(new Node(CALL, word, null, kids));
            }
            return postfix(new Node(VARIABLE, word, null, null));
        }
        // Reached for an operator token that cannot start a value, such as ')' or '*'.
        --at;
        throw error("value expected");
    }

    private Node postfix(Node node) {
        // Indexes chain: a[1][2] becomes INDEX(INDEX(a, 1), 2).
        while (isWord("[")) {
            ++at;
            node = new Node(INDEX, null, null, new Node[] {node, expression(1)});
            expectWord("]");
        }
        return node;
    }

    // ---------------------------------------------------------------- interpreter

    private void execute(Node node) {
        switch (node.kind) {
            case FUNCTION:
                // Defining is a runtime step, so a function inside an if branch that is not taken
                // stays undefined.
                functions.put(node.name, node);
                break;
            case BLOCK:
                // Once a return is seen, the remaining statements of the block are skipped.
                for (int i = 0; i < node.kids.length && !returning; ++i) {
                    execute(node.kids[i]);
                }
                break;
            case IF:
                if (isTrue(evaluate(node.kids[0]))) {
                    execute(node.kids[1]);
                } else if (node.kids[2] != null) {
                    execute(node.kids[2]);
                }
                break;
            case WHILE:
                // A return inside the loop body also ends the loop.
                while (!returning && isTrue(evaluate(node.kids[0]))) {
                    execute(node.kids[1]);
                }
                break;
            case RETURN:
                // The value is stored and only the flag unwinds the enclosing blocks and loops up
                // to call or run.
                result = node.kids[0] == null ? NULL : evaluate(node.kids[0]);
                returning = true;
                break;
            case DIM: {
                int[] sizes = new int[node.kids.length];
                for (int i = 0; i < sizes.length; ++i) {
                    sizes[i] = toInt(evaluate(node.kids[i]));
                }
                // Like an assignment, this replaces a parameter of that name, or otherwise a
                // global.
                assign(node.name, new ArrayValue(sizes));
                break;
            }
            case ASSIGN: {
                Node target = node.kids[0];
                // The value is evaluated before the array and the index.
                ScriptValue value = evaluate(node.kids[1]);
                if (target.kind == VARIABLE) {
                    assign(target.name, value);
                } else {
                    // The target may itself be an INDEX, so a[1][2] = v fetches the row a[1] and
                    // sets its element 2. An out-of-range index throws, and run reports it.
                    ScriptValue array = evaluate(target.kids[0]);
                    if (!(array instanceof ArrayValue)) {
                        throw new RuntimeException("not an array");
                    }
                    ((ArrayValue)array).elements[toInt(evaluate(target.kids[1]))] = value;
                }
                break;
            }
            default:
                // Expression statement: the value is evaluated and dropped.
                evaluate(node);
        }
    }

    private void assign(String name, ScriptValue value) {
        // Only names already in locals, which are the parameters, are local; any other assignment
        // inside a function writes a global.
        if (locals != null && locals.containsKey(name)) {
            locals.put(name, value);
        } else {
            globals.put(name, value);
        }
    }

    private ScriptValue evaluate(Node node) {
        switch (node.kind) {
            case LITERAL:
                return node.value;
            case VARIABLE: {
                // Parameters shadow globals. Parameters are bound to NULL rather than Java null,
                // so a parameter never falls through to a global.
                Object value = locals != null ? locals.get(node.name) : null;
                if (value == null) {
                    value = globals.get(node.name);
                }
                if (value == null) {
                    throw new RuntimeException("unknown variable " + node.name);
                }
                return (ScriptValue)value;
            }
            case INDEX: {
                ScriptValue array = evaluate(node.kids[0]);
                if (!(array instanceof ArrayValue)) {
                    throw new RuntimeException("not an array");
                }
                // The index goes through toInt, so numeric text such as '2' works as an index.
                return ((ArrayValue)array).elements[toInt(evaluate(node.kids[1]))];
            }
            case NOT:
                return new BooleanValue(!isTrue(evaluate(node.kids[0])));
            case NEGATE:
                return new IntValue(-toInt(evaluate(node.kids[0])));
            case CALL: {
                Vector args = new Vector();
                // Arguments are evaluated left to right before the function is looked up, so they
                // run even when the name turns out to be unknown.
                for (int i = 0; i < node.kids.length; ++i) {
                    args.addElement(evaluate(node.kids[i]));
                }
                return call(node.name, args);
            }
            case BINARY:
                return binary((Operator)node.value, node.kids[0], node.kids[1]);
        }
        throw new RuntimeException("not a value");
    }

    private ScriptValue call(String name, Vector args) {
        // Script functions are matched with exact case and take precedence over a built-in of the
        // same name.
        Node function = (Node)functions.get(name);
        if (function != null) {
            Hashtable saved = locals;
            locals = new Hashtable();
            for (int i = 0; i < function.params.length; ++i) {
                // Missing arguments become NULL; extra arguments are ignored.
                locals.put(function.params[i], i < args.size() ? (ScriptValue)args.elementAt(i) : NULL);
            }
            try {
                execute(function.kids[0]);
                // A body that ends without return yields NULL.
                return returning ? result : NULL;
            } finally {
                // finally restores the caller's locals and return state even when the body throws.
                returning = false;
                result = null;
                locals = saved;
            }
        }
        // The name is lowercased before the lookup, so built-in names match in any case.
        int index = builtins == null ? -1 : builtins.indexOf(name.toLowerCase());
        if (index < 0) {
            throw new RuntimeException("unknown function " + name);
        }
        ScriptValue value = builtins.call(this, args, index);
        return value == null ? NULL : value;
    }

    private ScriptValue binary(Operator op, Node leftNode, Node rightNode) {
        int code = op.getOpCode();
        ScriptValue left = evaluate(leftNode);
        // & evaluates its right side only when the left is true, and | only when the left is
        // false. The result is always a BooleanValue, never an operand: 0 | 'x' gives true.
        if (code == 12 || code == 13) {
            boolean b = isTrue(left);
            if (code == 12 ? b : !b) {
                b = isTrue(evaluate(rightNode));
            }
            return new BooleanValue(b);
        }
        ScriptValue right = evaluate(rightNode);
        if (op.isComparison()) {
            int c;
            // Compared as integers only when one side is an IntValue and the other is an IntValue
            // or numeric text. '10' < 9 compares 10 with 9 and is false, while '10' < '9' compares
            // text and is true.
            if (isNumber(left, right) && isNumber(right, left)) {
                int a = toInt(left);
                int b = toInt(right);
                c = a < b ? -1 : a > b ? 1 : 0;
            } else if (code == 7 || code == 10) {
                boolean nullLeft = isNull(left);
                c = nullLeft || isNull(right) ? (nullLeft && isNull(right) ? 0 : 1)
                        : (text(left).equals(text(right)) ? 0 : 1);
            } else {
                // Ordering on text uses String.compareTo, which compares character codes; null
                // sides read as "".
                c = text(left).compareTo(text(right));
            }
            switch (code) {
                case 5:
                    return new BooleanValue(c > 0);
                case 6:
                    return new BooleanValue(c < 0);
                case 7:
                    return new BooleanValue(c == 0);
                case 8:
                    return new BooleanValue(c >= 0);
                case 9:
                    return new BooleanValue(c <= 0);
                default:
                    return new BooleanValue(c != 0);
            }
        }
        // + joins text unless both sides are integers: 1 + '2' gives "12", and null + 'a' gives
        // "a".
        if (code == 1 && !(left instanceof IntValue && right instanceof IntValue)) {
            return new StringValue(text(left) + text(right));
        }
        // The other operators need integers, and numeric text is parsed. Division truncates toward
        // zero, so 7 / 2 is 3 and -7 / 2 is -3; dividing by zero throws ArithmeticException, which
        // run reports.
        int a = toInt(left);
        int b = toInt(right);
        switch (code) {
            case 1:
                return new IntValue(a + b);
            case 2:
                return new IntValue(a - b);
            case 3:
                return new IntValue(a * b);
            case 4:
                return new IntValue(a / b);
        }
        throw new RuntimeException("bad operator " + op.getName());
    }

    /**
     * An integer, or text that reads as one when the other side is an integer.
     */
    private static boolean isNumber(ScriptValue value, ScriptValue other) {
        if (value instanceof IntValue) {
            return true;
        }
        if (value instanceof StringValue && other instanceof IntValue) {
            try {
                // The text is trimmed, so ' 42 ' counts as a number.
                Integer.parseInt(((StringValue)value).getText().trim());
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isNull(ScriptValue value) {
        // A StringValue holding no text counts as null.
        return value instanceof NullValue
                || value instanceof StringValue && ((StringValue)value).getText() == null;
    }

    private static int toInt(ScriptValue value) {
        if (value instanceof IntValue) {
            return ((IntValue)value).getValue();
        }
        if (value instanceof StringValue && ((StringValue)value).getText() != null) {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException, which stops the
            // script.
            return Integer.parseInt(((StringValue)value).getText().trim());
        }
        throw new RuntimeException("integer expected");
    }

    private static String text(ScriptValue value) {
        if (isNull(value)) {
            return "";
        }
        return value.getName();
    }

    private static boolean isTrue(ScriptValue value) {
        if (value instanceof BooleanValue) {
            return ((BooleanValue)value).getValue();
        }
        if (value instanceof IntValue) {
            return ((IntValue)value).getValue() != 0;
        }
        if (value instanceof StringValue) {
            // Only empty or null text is false, so the text 'false' and the text '0' are both
            // true.
            return !"".equals(text(value));
        }
        // Any array is true; NULL and any other value are false.
        return value instanceof ArrayValue;
    }
}
