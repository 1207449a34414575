/*
 * Acts as a singleton message handler for one protocol module. writeRecord decodes an incoming
 * record from a DataInputStream, choosing the layout by record id, and pushes the result into
 * shared GameCanvas and ChatPanel state: sub-state changes, messages, widget edits, the
 * role-selection screen, registration, module ids, ping statistics and notices. readRecord builds
 * the outgoing payload for a request id with a DataOutputStream. getVersion reports moduleId,
 * which record 268 sets along with the ids of three other handlers. Ids with no case are ignored
 * by writeRecord and give an empty array from readRecord.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ContainerNode;
import unnamed.FormElement;
import unnamed.MenuWidget;
import unnamed.MessageHandler;
import unnamed.ResourceUtil;
import unnamed.Widget;

public final class PacketHandler implements MessageHandler {

    /**
     * Sent as the client version in the login (256) and guest (261) payloads; versionSuffix is the
     * last string of both.
     */
    static String versionName = "1.01";
    static String versionSuffix = ".30";
    /**
     * Starts at 0 until record 268 overwrites it, and is what getVersion returns.
     */
    public static byte moduleId = 0;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PacketHandler instance;
    /**
     * Holds one byte per role from record 263, pre-filled with -1 before the real values are read.
     */
    static byte[] roleValues;

    /**
     * Gives the number of UTF strings read for each role in record 263, and so the second
     * dimension of roleData.
     */
    private static byte roleFieldCount = 8;

    /**
     * Indexed as [role][field]: field 6 gets "030000" appended and feeds the sn[] script and $e4,
     * while field 0 labels roles past the third.
     */
    static String[][] roleData;
    private static byte roleCount;


    private PacketHandler() {
    }

    public static PacketHandler getInstance() {
        if (instance == null) {
            instance = new PacketHandler();
        }

        return instance;
    }

    /**
     * Dispatches on recordId, and each case reads exactly its own payload layout from the start of
     * recordData. Cases 262 and 263 can return before the close calls after the switch.
     */
    public final void writeRecord(short recordId, byte[] recordData) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(recordData);
        DataInputStream dataInput = new DataInputStream(inputStream);
        switch (recordId) {
            // Takes no payload and only resets the canvas sub-state to 0.
            case 257:
                GameCanvas.setSubState((byte) 0);
                break;
            case 258: {
                // The first string is read only to advance the stream, and the second is shown.
                dataInput.readUTF();
                // Сообщение сервера
                String message = dataInput.readUTF();
                GameCanvas.instance.showMessage(message);
                break;
            }
            case 259: {
                // The leading byte is passed to showMessage with the text. Any value other than 4
                // also copies the text into chat as a system line on channel 4, and input is
                // re-enabled in every case.
                byte userId = dataInput.readByte();

                String message = dataInput.readUTF();
                GameCanvas.showMessage(message, userId);
                if (userId != 4) {
                    ChatPanel.addMessage((byte) 4, -1L, "Система", message, false);
                }

                GameCanvas.instance.setInputEnabled(true);
                break;
            }
            case 260: {
                // The canvas reads the rest of the stream itself as a form.
                GameCanvas.instance.showFormFromStream(dataInput);
                break;
            }
            case 262: {
                // Код операции над виджетом
                byte opCode = dataInput.readByte();
                // Путь к виджету: "слой.виджет"
                String widgetPath = dataInput.readUTF();
                // XML нового виджета
                String widgetXml = dataInput.readUTF();
                // The path is split at its first dot into a layer name and a child name, so
                // "main.btn" means child "btn" of layer "main". A path with no dot or an unknown
                // layer returns without any change.
                int dotIndex;
                FormElement pathLayer;
                if ((dotIndex = widgetPath.indexOf('.')) >= 0) {
                    pathLayer = GameCanvas.instance.findLayer(widgetPath.substring(0, dotIndex));
                } else {
                    pathLayer = null;
                }

                FormElement layer = pathLayer;
                if (pathLayer == null) {
                    return;
                }

                int pos;
                FormElement parentLayer;
                Widget foundWidget;
                // This repeats the layer lookup to find the named child, so existingWidget is null
                // when the child is missing.
                if ((pos = widgetPath.indexOf('.')) >= 0 && (parentLayer = GameCanvas.instance.findLayer(widgetPath.substring(0, pos))) != null) {
                    foundWidget = parentLayer.findChild(widgetPath.substring(pos + 1));
                } else {
                    foundWidget = null;
                }

                Widget existingWidget = foundWidget;
                Widget newWidget = null;
                // An empty XML string leaves newWidget null, so add (0) and replace (2) then do
                // nothing.
                if (widgetXml.length() > 0) {
                    InputStream formStream = ResourceUtil.toStream(widgetXml);
                    newWidget = Widget.parseForm(formStream, GameCanvas.instance, GameCanvas.instance);
                }

                if (layer != null) {
                    // Op 0 adds the parsed widget inside the existing widget when that is a
                    // container, otherwise at the top level of the layer.
                    if (opCode == 0) {
                        if (newWidget != null) {
                            if (existingWidget instanceof ContainerNode) {
                                ((ContainerNode) existingWidget).addChild(newWidget);
                            } else {
                                layer.addChild(newWidget);
                            }
                        }
                    } else if (opCode == 1) {
                        // Op 1 captures focus before removal so it can clear focus if the removed
                        // widget held it.
                        Widget widget = layer.getFocused();
                        layer.removeChild(existingWidget);
                        if (widget == existingWidget) {
                            layer.setFocused(null);
                        }
                    } else if (opCode == 2) {
                        // Op 2 swaps the widget by name. A focused leaf hands focus to its
                        // replacement. When a container held the focused widget, focus moves to
                        // the widget of the same name in the new container, which is null if it
                        // lacks one. Otherwise an enabled old container clears focus.
                        if (existingWidget != null && newWidget != null) {
                            Widget widget = layer.getFocused();
                            layer.replaceChildById(existingWidget.getName(), newWidget);
                            if (!(existingWidget instanceof ContainerNode)) {
                                if (widget == existingWidget) {
                                    layer.setFocused(newWidget);
                                }
                            } else if (widget != null) {
                                if (existingWidget.findByName(widget.getName()) != null) {
                                    layer.setFocused(newWidget.findByName(widget.getName()));
                                } else if (existingWidget.enabled) {
                                    layer.setFocused(null);
                                }
                            }
                        }
                    } else if (opCode == 3) {
                        // Op 3 inserts the parsed FormElement into the layer's parent and then
                        // moves the layer's next element inside it. The instanceof test also rules
                        // out null.
                        if (newWidget != null && newWidget instanceof FormElement) {
                            layer.getParent().addChild((FormElement) newWidget);
                            ((FormElement) newWidget).addChild(layer.getNext());
                        }
                    } else if (opCode == 4) {
                        // Op 4 only refreshes the layer; the XML and child name are ignored.
                        layer.refresh();
                    }

                    // This runs after every opcode, unknown ones included, as long as the layer
                    // was found.
                    FormElement.setFocusEnabled(true);
                }

                break;
            }
            case 263: {
                // ===== Данные по ролям =====
                GameCanvas.pendingServerMessage = null;
                // Sub-state 1 is set before the payload is parsed, so it holds even when there are
                // no roles.
                GameCanvas.setSubState((byte) 1);
                // Количество ролей
                roleValues = new byte[roleCount = dataInput.readByte()];
                int length = roleValues.length;
                for (int i = 0; i < length; ++i) {
                    roleValues[i] = -1;
                }

                roleData = null;
                roleData = new String[roleCount][roleFieldCount];
                short[] roleCodes = new short[roleCount];
                // With no roles, the sr layer is activated if it exists and the role-creation
                // screen is shown instead of the selection list.
                if (roleCount == 0) {
                    FormElement firstCtl;
                    if ((firstCtl = GameCanvas.instance.findLayer("sr")) != null) {
                        firstCtl.activate();
                    }

                    GameCanvas.instance.showXmlScreen("/xml/creatRole.xml");
                    return;
                }

                // Each role on the wire is a value byte, roleFieldCount strings, then a code byte
                // stored plus 4, so a code byte of 1 becomes 5.
                for (int i = 0; i < roleCount; ++i) {
                    roleValues[i] = dataInput.readByte();
                    for (int j = 0; j < roleFieldCount; ++j) {
                        roleData[i][j] = dataInput.readUTF();
                    }

                    roleCodes[i] = (short) (dataInput.readByte() + 4);
                    String[] role = roleData[i];
                    String field6 = roleData[i][6];
                    // Field 6 must be at least 12 characters with digits at positions 9 to 11;
                    // otherwise parsing throws and the rest of the record is abandoned. The parsed
                    // number is not kept.
                    Integer.parseInt(field6.substring(9, 12));
                    byte[] slotIds = {14, 13, 2, 10, 11, 12, 16, 15, 17, 18};

                    // The extended field 6 is the value later written into the sn[] lines and $e4.
                    role[6] = new StringBuffer().append(field6).append("030000").toString();
                }

                // The template is filled by text replacement of the placeholders $e0 to $e2, $v0
                // to $v2, $n, $e4 and $other.
                String form = ResourceUtil.readTextFile("/xml/selectRole.xml");
                StringBuffer names = new StringBuffer();
                // The script starts with a line declaring sn with the role count, then one quoted
                // entry per shown slot. For two roles that is sn[2], then sn[0]="..." and
                // sn[1]="...", one per line.
                names.append(new StringBuffer().append("sn[").append(roleCount).append("]\n").toString());

                // There are always three slots: filled slots get their role code and value, and
                // empty slots get -1 for both.
                for (int i = 0; i < 3; ++i) {
                    if (i < roleCount) {
                        names.append(new StringBuffer().append("sn[").append(i).append("]=").append("\"").append(roleData[i][6]).append("\"").append("\n").toString());
                        String temp = ResourceUtil.replace(form, new StringBuffer().append("$e").append(i).toString(), new StringBuffer().append(roleCodes[i]).append("").toString());
                        form = ResourceUtil.replace(temp, new StringBuffer().append("$v").append(i).toString(), new StringBuffer().append(roleValues[i]).append("").toString());
                    } else {
                        String temp = ResourceUtil.replace(form, new StringBuffer().append("$e").append(i).toString(), "-1");
                        form = ResourceUtil.replace(temp, new StringBuffer().append("$v").append(i).toString(), "-1");
                    }
                }

                String withNames = ResourceUtil.replace(form, "$n", names.toString());
                // $e4 always takes the first role's field 6, which is safe here because roleCount
                // is at least 1 at this point.
                String withRole = ResourceUtil.replace(withNames, "$e4", roleData[0][6]);
                String result;
                // Roles beyond the first three are listed as table rows with field 0 as link text;
                // with three or fewer, $other becomes an empty table.
                if (roleCount <= 3) {
                    result = ResourceUtil.replace(withRole, "$other", "<tb></tb>");
                } else {
                    StringBuffer others = new StringBuffer();
                    others.append("<tb>");
                    for (int i = 3; i < roleCount; ++i) {
                        others.append("<tr><td><a>").append(roleData[i][0]).append("</a></td></tr>");
                    }
                    others.append("</tb>");
                    result = ResourceUtil.replace(withRole, "$other", others.toString());
                }

                FormElement selectLayer;
                if ((selectLayer = GameCanvas.instance.findLayer("sr")) != null) {
                    selectLayer.refresh();
                }

                // When a new-role flow is pending, the form is not shown and the last visible slot
                // is entered directly. Two roles give "enter:p:1", and five give "enter:p:2"
                // because the index is capped at slot 2.
                if (GameCanvas.crnewPending) {
                    byte lastRole = roleCount;
                    if (roleCount > 3) {
                        lastRole = 3;
                    }

                    GameCanvas.instance.onGameCommand(null, new StringBuffer(new StringBuffer().append("enter:p:").append(lastRole - 1).toString()));
                    break;
                }

                FormElement createLayer;
                if ((createLayer = GameCanvas.instance.findLayer("cr")) != null) {
                    createLayer.refresh();
                }

                // The filled template replaces the screen after the cr layer, if present, is
                // refreshed.
                GameCanvas.instance.showFormFromStream(ResourceUtil.toStream(result));

                // These lookups require the shown form to define layer sr with these items as
                // MenuWidget, or the cast or call throws. Three or more roles disable only the
                // creat item.
                if (roleCount >= 3) {
                    ((MenuWidget) GameCanvas.instance.findLayer("sr").findByName("creat")).setCommand(null);
                    break;
                }

                // Empty slots lose their commands: with one role, items p:1 and p:2 are cleared.
                for (int i = 0; i < 3 - roleCount; ++i) {
                    ((MenuWidget) GameCanvas.instance.findLayer("sr").findByName(new StringBuffer().append("p:").append(i + roleCount).toString())).setCommand(null);
                }

                break;
            }
            case 264: {
                // Takes no payload. The first two registration fields become both the saved pair
                // and the current login and password.
                GameCanvas.savedUser = new String[2];
                GameCanvas.userName = GameCanvas.savedUser[0] = GameCanvas.instance.gtRegFields[0];
                GameCanvas.password = GameCanvas.savedUser[1] = GameCanvas.instance.gtRegFields[1];
                GameCanvas.setSubState((byte) 0);
                GameCanvas.instance.showMessage("Вы успешно зарегистрирован.");

                break;
            }
            case 268: {
                // Версии протоколов
                moduleId = dataInput.readByte();
                CoreMessageHandler.moduleId = dataInput.readByte();
                PlayerMessageHandler.moduleId = dataInput.readByte();
                ExtraMessageHandler.moduleId = dataInput.readByte();

                GameCanvas.registerModules();

                break;
            }
            case 269: {
                // Временная метка запроса (ping)
                long timestamp = dataInput.readLong();

                // The timestamp is compared with the local clock, so it only makes sense if it
                // came from this device's currentTimeMillis, like the one readRecord writes for
                // 284. Sent at 1000 and received at 1180 gives 180 ms; totalPing divided by
                // pingCount gives the mean.
                GameCanvas.pingTime = System.currentTimeMillis() - timestamp;
                GameCanvas.pingCount++;
                GameCanvas.totalPing += GameCanvas.pingTime;

                break;
            }
            case 271: {
                // Stores the notice only; nothing is displayed in this case.
                GameCanvas.noticeTitle = dataInput.readUTF();
                GameCanvas.noticeText = dataInput.readUTF();

                break;
            }
            case 12288:
                // Leaves the game with code 0 and reads no payload.
                GameCanvas.instance.leaveGame((byte) 0);
        }

        dataInput.close();
        inputStream.close();
    }

    /**
     * Encodes the payload for recordId; an id with no case returns an empty array. Any exception,
     * checked or not, is rethrown unchanged through sneakyThrow.
     */
    public final byte[] readRecord(short recordId) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(outputStream);
            switch (recordId) {
                // The login payload is twelve UTF strings, and their order here is the wire
                // format.
                case 256:
                    // Версия клиента
                    dataOutput.writeUTF(versionName);
                    // Логин
                    dataOutput.writeUTF(GameCanvas.userName);
                    // Пароль
                    dataOutput.writeUTF(GameCanvas.password);
                    dataOutput.writeUTF(GameCanvas.platformName);
                    // Версия разрешения клиента
                    dataOutput.writeUTF(GameCanvas.screenResolution);

                    // Версия JAD
                    String value;
                    // A missing "jad" application property is sent as "2".
                    if ((value = GameCanvas.instance.midlet.getAppProperty("jad")) == null) {
                        value = "2";
                    }

                    dataOutput.writeUTF(value);
                    // Версия BIOS
                    dataOutput.writeUTF(GameCanvas.biosVersion);
                    // Версия карты клиента
                    dataOutput.writeUTF(GameCanvas.instance.mapVersion);
                    // Версия моделей клиента
                    dataOutput.writeUTF(GameCanvas.instance.modelVersion);
                    // Версия интерфейса клиента
                    dataOutput.writeUTF(GameCanvas.uiVersion);
                    // Версия голоса клиента
                    dataOutput.writeUTF((value = GameCanvas.instance.voiceVersion) == null ? "" : value);
                    // Дополнительная версия клиента
                    dataOutput.writeUTF(versionSuffix);
                    break;

                case 259:
                    // Версия протокола клиента
                    dataOutput.writeByte(GameCanvas.instance.serverId);
                    break;

                case 261: {
                    // тип устройства
                    byte type = (byte) Integer.parseInt(GameCanvas.guestCode);

                    dataOutput.writeByte(type);
                    // Версия клиента
                    dataOutput.writeUTF(versionName);
                    dataOutput.writeUTF(GameCanvas.platformName);
                    // Версия разрешения клиента
                    dataOutput.writeUTF(GameCanvas.screenResolution);
                    // Версия JAD
                    String jadVersion;
                    if ((jadVersion = GameCanvas.instance.midlet.getAppProperty("jad")) == null) {
                        jadVersion = "2";
                    }

                    dataOutput.writeUTF(jadVersion);
                    // Версия голоса клиента
                    dataOutput.writeUTF(GameCanvas.instance.voiceVersion == null ? "" : GameCanvas.instance.voiceVersion);
                    // Дополнительная версия клиента
                    dataOutput.writeUTF(versionSuffix);
                    // The guest payload is a type byte followed by nine strings ending with
                    // guestName, guestPhone and guestEmail, in this order.
                    dataOutput.writeUTF(GameCanvas.guestName);
                    // Имя модели телефона
                    dataOutput.writeUTF(GameCanvas.guestPhone);
                    // Информация хранилища устройства
                    dataOutput.writeUTF(GameCanvas.guestEmail);
                    break;
                }
                case 263: {
                    // Данные аккаунта
                    int count = GameCanvas.instance.gtRegFields.length;
                    for (int i = 0; i < count; ++i) {
                        dataOutput.writeUTF(GameCanvas.instance.gtRegFields[i]);
                    }
                }
                break;
                case 264: {
                    // Writes the session id as an 8-byte long.
                    dataOutput.writeLong(GameCanvas.sessionId);
                    break;
                }
                case 284: {
                    // Writes the current local time as an 8-byte long.
                    dataOutput.writeLong(System.currentTimeMillis());
                    break;
                }
            }

            // The bytes are copied out before the streams are closed.
            byte[] bytes = outputStream.toByteArray();
            dataOutput.close();
            outputStream.close();
            return bytes;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns moduleId, which is 0 until record 268 has been handled.
     */
    public final byte getVersion() {
        return moduleId;
    }

    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause. It never returns
     * normally, and its RuntimeException return type lets callers write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
