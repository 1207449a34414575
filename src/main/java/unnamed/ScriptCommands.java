/*
 * Runs the form-scripting built-ins: an interpreter resolves a command name to its position in
 * commandNames and calls call with that index and the argument vector. Each case consumes its
 * arguments in order through ScriptInterpreter.nextArgument, resolves targets with findWidget or
 * root.findForm, and then reads or changes widgets, forms, focus, the canvas's key and layer
 * state, or a string store through ResourceUtil. Names are either form.widget or a bare widget
 * name searched from root, and most commands do nothing when the target is missing or of another
 * widget type.
 */
package unnamed;

import java.util.Vector;
import main.GameCanvas;

/**
 * Each case number in call is the position of a name in this array, so inserting, removing or
 * moving a name changes which case a script name runs.
 */
public final class ScriptCommands
extends BuiltinFunctions {
    /**
     * Form tree root that every lookup starts from; the commands that close, clear or attach forms
     * act relative to it.
     */
    private FormElement root = null;
    private static String[] commandNames = new String[]{"back", "setNum", "getNum", "disap", "getField", "action", "setText", "setPic", "setCol", "remove", "setOpe", "getFocusName", "getText", "getCmd", "setVal", "getVal", "getIS", "setIS", "setTitle", "setCmd", "popForm", "setField", "getPic", "setFocus", "setInType", "clearCmd", "inputNull", "setVisible", "setCover", "getFocus", "getLen", "setLen", "getInputSl", "setName", "cancelAll", "setHexCol", "existForm", "setEq", "setInput", "getEq", "setOption", "setRun", "setNetDefault", "isPressed", "doForm", "resetKey", "clearRms"};

    ScriptCommands(FormElement root) {
        this.root = root;
    }

    public String[] getNames() {
        return commandNames;
    }

    /**
     * Arguments are taken from params in order through ScriptInterpreter.nextArgument. Getters
     * return a new value and setters return null. An index with no case also returns null.
     */
    public ScriptValue call(ScriptInterpreter interpreter, Vector params, int index) {
        Vector v = params;
        switch (index) {
            // The argument is either a level count or a form name. Any other type leaves only the
            // close() call in effect.
            case 0: {
                Object obj = ScriptInterpreter.nextArgument(v);
                Container cont = this.root;
                this.root.close();
                if (obj instanceof IntValue) {
                    int cnt = ((IntValue)obj).getValue();
                    int i = 0;
                    // The loop runs cnt + 1 times, so back(0) still acts on root, and back(1)
                    // calls addChild(null) on root and then on its parent. A negative count skips
                    // the loop.
                    while (i <= cnt) {
                        if (cont != null) {
                            cont.addChild(null);
                            cont = cont.getParent();
                        }
                        ++i;
                    }
                    break;
                }
                if (!(obj instanceof StringValue)) break;
                // Climbs from root calling addChild(null) on each level; the call comes before the
                // name check, so the matching form is included, and with no match the walk goes to
                // the top of the tree.
                while (cont != null) {
                    cont.addChild(null);
                    if (cont instanceof FormElement && ((StringValue)obj).getName().equals(((FormElement)cont).name)) break;
                    cont = cont.getParent();
                }
                break;
            }
            case 1: {
                StringValue strp;
                Widget w;
                Object obj;
                // With exactly two arguments the first names the widget and the second is the
                // number; any other count treats the single argument as the number for root's
                // focused widget. For example setNum("shop.item", 3) sets badge 3 on item in form
                // shop.
                if (v.size() == 2) {
                    strp = (StringValue)ScriptInterpreter.nextArgument(v);
                    w = this.findWidget(strp.getText());
                    obj = ScriptInterpreter.nextArgument(v);
                } else {
                    obj = ScriptInterpreter.nextArgument(v);
                    w = this.root.getFocused();
                }
                if (obj instanceof IntValue && w instanceof MenuWidget) {
                    int i = ((IntValue)obj).getValue();
                    MenuWidget menu = (MenuWidget)w;
                    menu.setBadgeIcon(i);
                    break;
                }
                break;
            }
            case 2: {
                Widget w;
                // Any argument names the widget; with none, root's focused widget is read. A
                // missing or non-MenuWidget target breaks out and returns null.
                if (v.size() > 0) {
                    StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                    w = this.findWidget(strp.getText());
                } else {
                    w = this.root.getFocused();
                }
                if (!(w instanceof MenuWidget)) break;
                MenuWidget menu = (MenuWidget)w;
                return new IntValue(menu.getBadgeIcon());
            }
            case 3: {
                // Parent and next are read before close() and before root's child is cleared, so
                // they reflect the state before this command.
                Container parent = this.root.getParent();
                FormElement next = this.root.getNext();
                this.root.close();
                if (parent != null) {
                    parent.addChild(next);
                }
                this.root.addChild((FormElement)null);
                break;
            }
            case 4: {
                String filename = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                int o = ((IntValue)ScriptInterpreter.nextArgument(v)).getValue();
                // The first argument names the store and the second is the string's index in it.
                return new StringValue(ResourceUtil.readString(filename, o));
            }
            case 5: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String action = strp.getText();
                // The root form is passed as both receiver and source of the action string.
                this.root.dispatchEvent(this.root, action);
                break;
            }
            case 6: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String name = strp.getText();
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String value = strp.getText();
                Widget w = this.findWidget(name);
                // Both arguments are read before the lookup; a missing widget returns null and
                // changes nothing.
                if (w == null) {
                    return null;
                }
                w.setText(value);
                break;
            }
            case 7: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String name = strp.getText();
                IntValue it = (IntValue)ScriptInterpreter.nextArgument(v);
                int value = it.getValue();
                Widget w = this.findWidget(name);
                if (w == null) {
                    return null;
                }
                // The integer becomes its decimal text, so 12 is stored as "12".
                w.setPicture(new StringBuffer().append(value).append("").toString());
                break;
            }
            case 8: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String name = strp.getText();
                IntValue it = (IntValue)ScriptInterpreter.nextArgument(v);
                int color = it.getValue();
                Widget w = this.findWidget(name);
                // The integer goes to MenuWidget.setColor. Other widget types ignore it.
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    menu.setColor(color);
                    break;
                }
                break;
            }
            case 9: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                Widget w = this.findWidget(s);
                if (w == null) {
                    return null;
                }
                // Removal is done on the widget's getRoot(), not on this.root.
                w.getRoot().removeChild(w);
                break;
            }
            case 10: {
                BooleanValue bp = (BooleanValue)ScriptInterpreter.nextArgument(v);
                boolean enable = bp.getValue();
                // The setting is static, so it applies to every form, not only root's tree.
                FormElement.setFocusEnabled(enable);
                break;
            }
            case 11: {
                StringValue formNameProp = (StringValue)ScriptInterpreter.nextArgument(v);
                String formName = formNameProp.getText();
                // Starts as an empty string so a missing form or a form without focus yields ""
                // rather than null.
                StringValue strp = new StringValue("");
                FormElement theForm = null;
                if ((theForm = this.root.findForm(formName)) != null) {
                    if (theForm.getFocused() != null) {
                        strp = new StringValue(theForm.getFocused().getName());
                        return strp;
                    }
                    return strp;
                }
                return strp;
            }
            case 12: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                // A missing widget breaks out to return null; a widget with null text gives "".
                if (w == null) break;
                strp = new StringValue(w.getText());
                if (strp.getText() == null) {
                    strp.setText("");
                }
                return strp;
            }
            case 13: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                StringValue result = null;
                // Returns null for any non-MenuWidget target; the command itself may be null, for
                // example after clearCmd.
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    result = new StringValue(menu.command);
                }
                return result;
            }
            case 14: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                // The value argument is consumed whatever the widget type. InputField is
                // checked before MenuWidget.
                StringValue valueArg = (StringValue)ScriptInterpreter.nextArgument(v);
                if (w instanceof InputField) {
                    InputField text = (InputField)w;
                    text.value = valueArg.getText();
                    break;
                }
                if (!(w instanceof MenuWidget)) break;
                MenuWidget menu = (MenuWidget)w;
                menu.value = valueArg.getText();
                break;
            }
            case 15: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                StringValue result = null;
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    // This returns null for widget types other than MenuWidget and InputField.
                    result = new StringValue(menu.value);
                } else if (w instanceof InputField) {
                    InputField text = (InputField)w;
                    result = new StringValue(text.value);
                }
                return result;
            }
            case 16: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                StringValue result = null;
                if (w instanceof InputField) {
                    InputField text = (InputField)w;
                    // This reads the InputField's text, a separate field from the value that
                    // getVal and setVal use.
                    result = new StringValue(text.text);
                }
                return result;
            }
            case 17: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                // The text argument is read only when the target is an InputField. For other
                // targets it stays in the argument list.
                if (w instanceof InputField) {
                    InputField text = (InputField)w;
                    strp = (StringValue)ScriptInterpreter.nextArgument(v);
                    text.text = strp.getText();
                    break;
                }
                break;
            }
            case 18: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                FormElement form = this.root.findForm(s);
                // An unknown form returns before the title argument is read.
                if (form == null) {
                    return null;
                }
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                form.title = strp.getText();
                break;
            }
            case 19: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String cmd = strp.getText();
                // Both arguments are read first; only a MenuWidget takes the command.
                if (w == null || !(w instanceof MenuWidget)) break;
                MenuWidget menu = (MenuWidget)w;
                menu.command = cmd;
                break;
            }
            case 20: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                FormElement form = this.root.findForm(s);
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                s = strp.getText();
                // Both names must resolve: a null form or child makes this or the next line throw
                // NullPointerException.
                FormElement child = form.findChild(s);
                // The child found under the first form is attached to root, marked running, and
                // focus handling is switched back on for all forms.
                this.root.addChild(child);
                child.running = true;
                FormElement.setFocusEnabled(true);
                break;
            }
            case 21: {
                String filename = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                int o = ((IntValue)ScriptInterpreter.nextArgument(v)).getValue();
                String value = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                // Like case 4, but stores the third argument as string o of the store and returns it.
                return new StringValue(ResourceUtil.writeString(filename, o, value));
            }
            case 22: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                Widget w = this.findWidget(s);
                if (w == null) {
                    return null;
                }
                // Returns the widget's picture as an integer, the reverse of setPic; a missing
                // widget returns null.
                return new IntValue(w.getPicture());
            }
            case 23: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                FormElement form = this.root.findForm(s);
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                s = strp.getText();
                // The widget name is resolved by findWidget, so a bare name is searched from root
                // rather than only inside the named form, which must itself exist.
                Widget w = this.findWidget(s);
                form.setFocused(w);
                break;
            }
            case 24: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                BooleanValue bp = (BooleanValue)ScriptInterpreter.nextArgument(v);
                boolean japType = bp.getValue();
                if (w instanceof InputField) {
                    InputField ie = (InputField)w;
                    // The flag is stored only on an InputField.
                    ie.uppercase = japType;
                    break;
                }
                break;
            }
            case 25: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                if (w == null) {
                    return null;
                }
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    // Only a MenuWidget's command is cleared; other found widgets are left as they
                    // are.
                    menu.command = null;
                    break;
                }
                break;
            }
            case 26: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                // This is true when the widget is missing or is not an InputField. It is false
                // only for an InputField whose input is not null.
                if (w == null) {
                    return new BooleanValue(true);
                }
                if (w instanceof InputField && !((InputField)w).isInputNull()) {
                    return new BooleanValue(false);
                }
                return new BooleanValue(true);
            }
            case 27: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                BooleanValue bp = (BooleanValue)ScriptInterpreter.nextArgument(v);
                boolean showin = bp.getValue();
                // Both arguments are read before the lookup; a missing widget is ignored.
                if (w == null) break;
                w.setVisible(showin);
                break;
            }
            case 28: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                IntValue it = (IntValue)ScriptInterpreter.nextArgument(v);
                int cover = it.getValue();
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    // Only a MenuWidget takes the coverage integer; other types ignore it.
                    menu.setCoverage(cover);
                    break;
                }
                break;
            }
            case 29: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                FormElement form = this.root.findForm(s);
                // True only when the form exists and has a focused widget.
                if (form != null && form.getFocused() != null) {
                    return new BooleanValue(true);
                }
                return new BooleanValue(false);
            }
            case 30: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                IntValue it = null;
                if (w instanceof InputField) {
                    InputField ie = (InputField)w;
                    // This returns null for anything but an InputField.
                    it = new IntValue(ie.textField.getMaxSize());
                }
                return it;
            }
            case 31: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                IntValue it = (IntValue)ScriptInterpreter.nextArgument(v);
                int len = it.getValue();
                if (w instanceof InputField) {
                    InputField ie = (InputField)w;
                    // Sets the maximum length on the InputField's text field; other widget types
                    // ignore it.
                    ie.textField.setMaxSize(len);
                    break;
                }
                break;
            }
            case 32: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                IntValue it = null;
                if (w instanceof InputField) {
                    InputField ie = (InputField)w;
                    // This is the length of the InputField's text, or null for other widget
                    // types.
                    it = new IntValue(ie.text.length());
                }
                return it;
            }
            case 33: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String str = strp.getText();
                // Both arguments are read before the lookup; the widget's name field is
                // overwritten, and a missing widget is ignored.
                if (w == null) break;
                w.name = str;
                break;
            }
            case 34: {
                // Takes no arguments and acts on the shared canvas, not on root.
                GameCanvas.instance.removeMarkedLayers();
                break;
            }
            case 35: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String hexStr = strp.getText();
                Widget w = this.findWidget(s);
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    // The text is parsed as base 16 with no prefix, so "FF8000" gives 16744448; a
                    // "0x" prefix or a non-hex digit throws NumberFormatException.
                    menu.setColor(Integer.parseInt(hexStr, 16));
                    break;
                }
                if (w instanceof InputField) {
                    InputField ie = (InputField)w;
                    // An InputField's colour is stored directly in its field rather than through a
                    // setter.
                    ie.color = Integer.parseInt(hexStr, 16);
                    break;
                }
                break;
            }
            case 36: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                FormElement form = this.root.findForm(s);
                // True when root.findForm finds the name, false otherwise; nothing else is
                // changed.
                if (form != null) {
                    return new BooleanValue(true);
                }
                return new BooleanValue(false);
            }
            case 37: {
                // Argument handling is in playNotes, which always returns null.
                return this.playNotes(v);
            }
            case 38: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                String s = strp.getText();
                BooleanValue bp = (BooleanValue)ScriptInterpreter.nextArgument(v);
                boolean b = bp.getValue();
                Widget w = this.findWidget(s);
                if (w == null) {
                    break;
                }
                if (!(w instanceof InputField)) break;
                InputField te = (InputField)w;
                // Only an InputField is given root as owner together with the flag; other targets
                // are ignored.
                te.setOwner(this.root, b);
                break;
            }
            case 39: {
                StringValue strp = (StringValue)ScriptInterpreter.nextArgument(v);
                Widget w = this.findWidget(strp.getText());
                if (w == null) {
                    return null;
                }
                StringValue result = null;
                if (w instanceof MenuWidget) {
                    MenuWidget menu = (MenuWidget)w;
                    SceneMath menuImg = menu.cellData;
                    result = new StringValue(null);
                }
                return result;
            }
            case 40: {
                StringValue formProp = (StringValue)ScriptInterpreter.nextArgument(v);
                String formName = formProp.getText();
                FormElement form = this.root.findForm(formName);
                formProp = (StringValue)ScriptInterpreter.nextArgument(v);
                // The form must exist; its label is set and it is marked running.
                form.label = formProp.getText();
                form.running = true;
                FormElement.setFocusEnabled(true);
                break;
            }
            case 41: {
                StringValue formNameProp = (StringValue)ScriptInterpreter.nextArgument(v);
                String name = formNameProp.getText();
                FormElement form = this.root.findForm(name);
                boolean allow = ((BooleanValue)ScriptInterpreter.nextArgument(v)).getValue();
                form.running = allow;
                // Focus handling is switched on for every form even when allow is false.
                FormElement.setFocusEnabled(true);
                break;
            }
            case 42: {
                // Takes no arguments and delegates to root's canvas.
                this.root.canvas.resetModuleIds();
                break;
            }
            case 43: {
                IntValue keyProp = (IntValue)ScriptInterpreter.nextArgument(v);
                // The key id is cast to byte, so values outside -128..127 wrap: 300 becomes 44.
                byte keyId = (byte)keyProp.getValue();
                if (this.root.canvas.wasActionTriggered(keyId)) {
                    return new BooleanValue(true);
                }
                return new BooleanValue(false);
            }
            case 44: {
                // Arguments are an action number, a target id of the form form.widget, and widget
                // markup or the literal "null"; action 5 reads a fourth argument as a command.
                byte method = (byte)((IntValue)ScriptInterpreter.nextArgument(v)).getValue();
                String targetId = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                String rawWidgetData = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                // The markup may carry the full-width angle brackets U+300A and U+300B in place of
                // < and >; they are turned back before parsing.
                String widgetData = rawWidgetData.replace('\u300a', '<').replace('\u300b', '>');
                FormElement targetForm = null;
                FormElement targetContainer = null;
                Widget targetWidget = null;
                // Without a '.' in the target id nothing happens; the text before the first dot
                // names the form, so "bag.list" targets form bag.
                int dotIndex = targetId.indexOf(46);
                if (dotIndex >= 0) {
                    targetForm = this.root.findForm(targetId.substring(0, dotIndex));
                    targetContainer = targetForm;
                }
                if (targetContainer != null) {
                    targetWidget = this.findWidget(targetId);
                    Widget newWidget = null;
                    // Markup is parsed for every action, including those that never use it; "null"
                    // skips parsing and leaves newWidget null.
                    if (!"null".equals(widgetData)) {
                        newWidget = Widget.parseWidget(ResourceUtil.toStream(widgetData));
                    }
                    if (targetForm != null) {
                        // Action 0 adds the new widget inside the target when it is a
                        // ContainerNode, otherwise to the form itself; with no parsed widget
                        // nothing is added.
                        if (method == 0) {
                            if (newWidget != null) {
                                if (targetWidget instanceof ContainerNode) {
                                    ((ContainerNode)targetWidget).addChild(newWidget);
                                    break;
                                }
                                targetForm.addChild(newWidget);
                            }
                            break;
                        }
                        // Action 1 removes the target and clears the form's focus if that widget
                        // held it; the focus is read before removal.
                        if (method == 1) {
                            Widget s = targetForm.getFocused();
                            targetForm.removeChild(targetWidget);
                            if (s != targetWidget) break;
                            targetForm.setFocused(null);
                            break;
                        }
                        // Action 2 swaps the target for the new widget by the target's name and
                        // then sets focus: for a container target, focus moves to the same-named
                        // widget in the new subtree when the old focus was found inside the
                        // target, and is cleared otherwise; for a plain widget, focus follows only
                        // if the target held it.
                        if (method == 2) {
                            if (targetWidget != null && newWidget != null) {
                                Widget s = targetForm.getFocused();
                                targetForm.replaceChildById(targetWidget.getName(), newWidget);
                                if (targetWidget instanceof ContainerNode) {
                                    if (s != null) {
                                        Widget wg = targetWidget.findByName(s.getName());
                                        if (wg != null) {
                                            s = newWidget.findByName(s.getName());
                                            targetForm.setFocused(s);
                                        } else {
                                            targetForm.setFocused(null);
                                        }
                                    }
                                } else if (s == targetWidget) {
                                    targetForm.setFocused(newWidget);
                                    break;
                                }
                            }
                            break;
                        }
                        // Action 3 empties a container target, or else empties the whole form and
                        // clears its focus.
                        if (method == 3) {
                            if (targetWidget instanceof ContainerNode) {
                                ((ContainerNode)targetWidget).clearChildren();
                                break;
                            }
                            targetForm.clearChildren();
                            targetForm.setFocused(null);
                            break;
                        }
                        // Action 4 and any other number do nothing.
                        if (method != 5) break;
                        // Only action 5 reads a fourth argument and sends it to the form as a
                        // command.
                        String s = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                        targetForm.sendCommand(s);
                        break;
                    }
                    break;
                }
                break;
            }
            case 45: {
                // Takes no arguments; clears the key state kept by root's canvas.
                this.root.canvas.clearKeys();
                break;
            }
            case 46: {
                String logText = ((StringValue)ScriptInterpreter.nextArgument(v)).getText();
                // Passes the text argument to BaseCanvas.logMessage.
                BaseCanvas.logMessage(logText);
            }
        }
        return null;
    }

    /**
     * Splits at the first '.' into a form name and a widget name, so "login.user" finds user in
     * form login and "a.b.c" looks for "b.c" in form a. A name without a dot is searched from
     * root; an unknown form or widget gives null, and a null name throws NullPointerException at
     * indexOf.
     */
    private Widget findWidget(String name) {
        Widget widget = null;
        int dot = name.indexOf(46);
        if (dot >= 0) {
            FormElement form = this.root.findForm(name.substring(0, dot));
            if (form != null) {
                widget = form.findByName(name.substring(dot + 1));
            }
        } else {
            widget = this.root.findByName(name);
        }
        return widget;
    }

    /**
     * Reads a widget name and a digit string from the arguments, the second through getName rather
     * than getText. Each pair of decimal digits becomes one short, so "120507" gives {12, 5, 7}.
     * Nothing is loaded unless the target is a MenuWidget, the string is non-null with even
     * length, and the widget's preview exists; a non-digit pair throws NumberFormatException.
     */
    private ScriptValue playNotes(Vector argv) {
        Widget target = this.findWidget(((StringValue)ScriptInterpreter.nextArgument(argv)).getText());
        String notesData = ((StringValue)ScriptInterpreter.nextArgument(argv)).getName();
        if (target instanceof MenuWidget && notesData != null && notesData.length() % 2 == 0) {
            short[] notes = new short[notesData.length() / 2];
            int k = 0;
            int cnt = notes.length;
            while (k < cnt) {
                short value = Short.parseShort(notesData.substring(k << 1, (k << 1) + 2), 10);
                notes[k] = value;
                ++k;
            }
            if (((MenuWidget)target).cellData.preview != null) {
                ((MenuWidget)target).cellData.preview.loadModel(notes, (short)-1);
            }
        }
        return null;
    }
}
