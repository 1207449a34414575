/*
 * Carries numbered messages over a datagram connection, resends any a peer asks for, and rebuilds
 * length-prefixed records from incoming packets. writeEntry builds a data packet (4-byte sequence,
 * type byte, scrambled body) onto the outgoing vector, and its first call starts a thread that
 * opens the connection. flushOutgoing sends that vector and keeps reliable events in sendQueue for
 * resending. receiveDatagram trims sendQueue on ACK, requeues a stored event on SYNC, and orders
 * DATA through receiveQueue into records on incoming. readAll then passes each record to the
 * handler registered for its version; ReceiverThread and PollingWorker drive these steps through
 * the static helpers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class ReliableDatagram implements Transport, Runnable {

   private String address;
   private ReceiverThread receiverThread;
   private PollingWorker senderThread;
   private EventQueue receiveQueue;
   private EventQueue sendQueue;
   private Vector incoming;
   private Vector outgoing;
   /**
    * Lifecycle: 0 means not started, 1 connecting, 2 connected, 3 closed. receiveDatagram and
    * flushOutgoing do nothing unless it is 2.
    */
   private byte state;
   /**
    * Starts even and grows by 2 per data packet, so data sequences stay even. Control packets use
    * nextSeq - 1, which is odd, and receiveDatagram marks a packet reliable only when its sequence
    * is even.
    */
   private int nextSeq;
   /**
    * Moved forward by 2 through advanceRemoteSeq. ACK packets carry remoteSeq - 2 and SYNC packets
    * carry remoteSeq itself.
    */
   private int remoteSeq;
   private static byte TYPE_SYNC = 1;
   private static byte TYPE_ACK = 2;
   private static byte TYPE_PING = 3;
   private static byte TYPE_DATA = 4;
   private Hashtable handlers;
   private static int KEEPALIVE_INTERVAL = 20000;
   private DatagramConnection connection;
   private long lastActivity;
   /**
    * Reassembly state kept between datagrams. A nonzero expectedLength means partialPacket still
    * needs that many more bytes, taken from the next payload.
    */
   private int remainingBytes;
   private int expectedLength;
   private boolean hasRoundTrip;
   private int roundTripDelta;
   private int roundTripStart;
   private int roundTripLimit;
   private static int timeoutCount;
   private PackBitsDecoder decoder;
   private Event partialPacket;
   /**
    * The last value ACKed, so the same ACK is not queued twice. The start value equals remoteSeq -
    * 2 at construction, so an ACK before any advance is skipped.
    */
   private int lastAckSent;
   /**
    * Each encode or decode call bumps its own counter and takes its key from it. Both counters
    * start equal, so keys line up only when both sides handle records in the same order.
    */
   private int sendKeyCounter;
   private int recvKeyCounter;

   public ReliableDatagram(String address) {
      this.receiveQueue = new EventQueue(this, "receiver");
      this.sendQueue = new EventQueue(this, "sender");
      this.incoming = new Vector();
      this.outgoing = new Vector();
      this.state = 0;
      this.nextSeq = -2147483646;
      this.remoteSeq = -2147483646;
      this.handlers = new Hashtable();
      this.lastActivity = 0L;
      this.decoder = new PackBitsDecoder();
      this.partialPacket = null;
      this.lastAckSent = Integer.MIN_VALUE;
      this.sendKeyCounter = 7249722;
      this.recvKeyCounter = 7249722;
      this.state = 0;
      this.address = address;
   }

   public final byte getState() {
      return this.state;
   }

   /**
    * Stops both worker threads, closes the connection, and ends in state 3. run calls it first, so
    * a reconnect never keeps the old threads or socket.
    */
   public final void reset() {
      if(this.senderThread != null) {
         PollingWorker.stop(this.senderThread);
         this.senderThread = null;
      }

      if(this.receiverThread != null) {
         ReceiverThread.clearThread(this.receiverThread);
         this.receiverThread = null;
      }

      if(this.connection != null) {
         try {
            this.connection.close();
         } catch (IOException ignored) {
            ;
         }

         this.connection = null;
      }

      this.state = 3;
   }

   public final boolean isClosed() {
      return this.state == 3?true:false;
   }

   /**
    * Drains incoming from the head while a handler exists for the head record's version. The first
    * record with no handler stops the loop, and it and all later records stay queued. An empty
    * vector returns at once.
    */
   public final void readAll() throws IOException {
      while(true) {
         if(this.incoming.size() > 0) {
            byte[] data = ((Event)this.incoming.elementAt(0)).payload;
            // The top two bits of byte 0 give the version and the low 14 bits of the first two
            // bytes give the id. For example, 0x41 0x02 gives version 1 and id 0x0102 = 258.
            Byte version = new Byte((byte)(data[0] >> 6 & 3));
            short recordId = (short)(bytesToShort(data[0], data[1]) & 16383);
            MessageHandler handler;
            if((handler = (MessageHandler)this.handlers.get(version)) != null) {
               byte[] recordData = new byte[data.length - 2];
               System.arraycopy(data, 2, recordData, 0, recordData.length);
               handler.writeRecord(recordId, recordData);
               this.incoming.removeElementAt(0);
               continue;
            }
         }

         return;
      }
   }

   /**
    * Big-endian: b1 is the most significant byte.
    */
   private static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
      return (b1 & 255) << 24 | (b2 & 255) << 16 | (b3 & 255) << 8 | b4 & 255;
   }

   /**
    * Big-endian signed short, so a high byte of 0x80 or more gives a negative value.
    */
   private static short bytesToShort(byte b1, byte b2) {
      return (short) ((short)(b1 & 255) << 8 | (short)(b2 & 255));
   }

   /**
    * Queues an unreliable control packet (odd sequence plus type) on outgoing for flushOutgoing to
    * send. SYNC appends remoteSeq, ACK appends remoteSeq - 2, and PING appends nothing. Any other
    * type is dropped.
    */
   private void sendControl(byte type) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         Event out = new Event(this);
         stream.writeInt(this.nextSeq - 1);
         out.seq = this.nextSeq - 1;
         stream.writeByte(type);
         if(type == TYPE_SYNC) {
            stream.writeInt(this.remoteSeq);
         } else if(type == TYPE_ACK) {
            if(this.remoteSeq - 2 == this.lastAckSent) {
               return;
            }

            stream.writeInt(this.remoteSeq - 2);
            this.lastAckSent = this.remoteSeq - 2;
         } else if(type != TYPE_PING) {
            return;
         }

         // Unreliable events are sent once and never kept in sendQueue.
         out.reliable = false;
         out.payload = buffer.toByteArray();
         out.type = type;
         this.outgoing.addElement(out);
         stream.close();
         buffer.close();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Synchronized so concurrent callers get distinct sequence numbers. The body is the record id
    * followed by the handler's bytes, or by optionalData in writeUTF form. If the handler returns
    * null, nothing is queued.
    */
   public final synchronized void writeEntry(byte recordType, short recordId, String optionalData) {
      // The first write opens the connection on a new thread and empties any queues left from
      // before.
      if(this.state == 0) {
         this.state = 1;
         this.receiveQueue.removeAllElements();
         this.outgoing.removeAllElements();
         this.sendQueue.removeAllElements();
         (new Thread(this)).start();
      }

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         Byte recordTypeObj = new Byte(recordType);
         Event event = new Event(this);
         stream.writeShort(recordId);
         if(optionalData == null) {
            MessageHandler handler = (MessageHandler)this.handlers.get(recordTypeObj);
            byte[] record;
            if((record = handler.readRecord(recordId)) == null) {
               return;
            }

            stream.write(record);
         } else {
            stream.writeUTF(optionalData);
         }

         event.reliable = true;
         // encode adds one checksum byte and the header adds 5. So a 10-byte body becomes a
         // 16-byte packet.
         byte[] encoded = this.encode(buffer.toByteArray());
         byte[] packet = new byte[encoded.length + 5];
         int seq = this.nextSeq;
         // 4-byte sequence number followed by the packet type
         packet[0] = (byte)(seq >>> 24);
         packet[1] = (byte)(seq >>> 16);
         packet[2] = (byte)(seq >>> 8);
         packet[3] = (byte)seq;
         packet[4] = TYPE_DATA;
         System.arraycopy(encoded, 0, packet, 5, encoded.length);
         event.payload = packet;
         event.seq = this.nextSeq;
         // Step 2 keeps data sequences even and leaves the odd value in between for control
         // packets.
         this.nextSeq += 2;
         event.type = recordId;
         this.outgoing.addElement(event);
         stream.close();
         buffer.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Runs on the thread started by writeEntry. A null connection goes straight to state 3. Success
    * creates the receive and send workers and sets state 2, and an IOException resets to state 3.
    */
   public final void run() {
      this.reset();

      try {
         this.state = 1;
         this.connection = (DatagramConnection)Connector.open(this.address);
         if(this.connection == null) {
            this.state = 3;
            return;
         }

         this.receiverThread = new ReceiverThread(this);
         this.senderThread = new PollingWorker(this);
         this.state = 2;
      } catch (IOException ex) {
         this.reset();
         ex.printStackTrace();
      }
   }

   /**
    * A handler with the same version replaces the earlier one. The result is always true.
    */
   public final boolean register(MessageHandler handler) {
      Byte version = new Byte(handler.getVersion());
      if(!this.handlers.containsKey(version)) {
         ;
      } else {
         this.handlers.remove(version);
      }

      this.handlers.put(version, handler);
      return true;
   }

   // Scrambles the payload in place and prepends a scrambled checksum byte.
   private byte[] encode(byte[] payload) {
      // The input array is overwritten with scrambled bytes. The result is a new array one byte
      // longer, with the checksum at index 0.
      if(payload == null) {
         return null;
      } else {
         // The counter is reset to its start value at Integer.MAX_VALUE, so it stays positive and
         // counter % 256 stays in 0..255.
         ++this.sendKeyCounter;
         if(this.sendKeyCounter == Integer.MAX_VALUE) {
            this.sendKeyCounter = 7249722;
         }

         int sum = 0;
         // The key is the complement of counter % 256. A counter with remainder 59 gives ~59 =
         // -60, and counters 256 apart give the same key.
         byte key = (byte)(~(this.sendKeyCounter % 256));
         int length = payload.length;

         for(int index = 0; index < length; ++index) {
            // The sum uses signed bytes taken before scrambling, so the checksum sum % 256 can be
            // negative. For example, bytes {1, 2} give 3.
            sum += payload[index];
            payload[index] = mixByte(payload[index], key);
         }

         byte checksum = (byte)(sum % 256);
         byte[] encoded = new byte[payload.length + 1];
         System.arraycopy(payload, 0, encoded, 1, payload.length);
         encoded[0] = mixByte(checksum, key);
         return encoded;
      }
   }

   // Unscrambles the payload and strips the leading checksum byte.
   private byte[] decode(byte[] payload) {
      // Unmixes every byte with the key from the next receive counter, then drops index 0. The
      // result is one byte shorter than the input.
      if(payload == null) {
         return null;
      } else {
         ++this.recvKeyCounter;
         if(this.recvKeyCounter == Integer.MAX_VALUE) {
            this.recvKeyCounter = 7249722;
         }

         byte key = (byte)(~(this.recvKeyCounter % 256));
         int length = payload.length;

         for(int index = 1; index < length; ++index) {
            payload[index] = unmixByte(payload[index], key);
         }

         payload[0] = unmixByte(payload[0], key);
         byte[] decoded = new byte[payload.length - 1];
         System.arraycopy(payload, 1, decoded, 0, payload.length - 1);
         return decoded;
      }
   }

   /**
    * Adds the key modulo 256, takes the complement, and XORs with a mask made by shifting the key
    * both ways. Only the low 8 bits survive the cast.
    */
   private static byte mixByte(byte value, byte key) {
      return (byte)(~(((value & 255) + key) % 256) ^ (key << 4 | key >>> 4));
   }

   /**
    * Reverses mixByte: the XOR removes the mask, the complement restores the sum, and subtracting
    * the key modulo 256 restores the value. With key 0, value 5 mixes to 0xFA and unmixes back to
    * 5.
    */
   private static byte unmixByte(byte mixed, byte key) {
      return (byte)(((~(byte)(mixed ^ (key << 4 | key >>> 4)) & 255) + 256 - key) % 256);
   }

   /**
    * Reads one datagram of up to 10480 bytes while in state 2. Packets shorter than the 5-byte
    * header are ignored. Bytes 0..3 hold the sequence and byte 4 the type.
    */
   static void receiveDatagram(ReliableDatagram channel) {
      try {
         if(channel.state == 2) {
            Datagram packet = channel.connection.newDatagram(10480);
            channel.connection.receive(packet);
            if(packet.getLength() >= 5) {
               byte[] data = new byte[packet.getLength()];
               System.arraycopy(packet.getData(), 0, data, 0, data.length);
               int packetSeq = bytesToInt(data[0], data[1], data[2], data[3]);
               boolean isReliable = packetSeq % 2 == 0;
               byte packetType;
               if((packetType = data[4]) != TYPE_ACK) {
                  Event ev;
                  if(packetType == TYPE_SYNC) {
                     if(data.length < 9) {
                        return;
                     }

                     int ackSeq = bytesToInt(data[5], data[6], data[7], data[8]);
                     // SYNC asks for the stored event with this sequence. It goes to the front of
                     // outgoing so the next flush resends it first.
                     if((ev = EventQueue.findAt(channel.sendQueue, ackSeq)) != null) {
                        channel.outgoing.insertElementAt(ev, 0);
                     }
                  } else if(packetType != TYPE_PING) {
                     if(packetType == TYPE_DATA) {
                        byte[] decoded = new byte[data.length - 5];
                        System.arraycopy(data, 5, decoded, 0, decoded.length);
                        ev = new Event(channel, packetSeq, isReliable, decoded, packetType);
                        // Incoming data is put in sequence order in receiveQueue. Only events that
                        // EventQueue.poll releases are split into records.
                        EventQueue.insertSorted(channel.receiveQueue, ev);

                        Event dataEv;
                        while((dataEv = EventQueue.poll(channel.receiveQueue, (int) System.currentTimeMillis())) != null) {
                           byte[] eventData = dataEv.payload;
                           channel.remainingBytes = eventData.length;

                           // Split the payload into length-prefixed records
                           while(channel.remainingBytes > 0) {
                              if(channel.expectedLength == 0) {
                                 // A length under 2, or fewer than 2 bytes left, ends parsing of
                                 // this payload.
                                 if(channel.remainingBytes < 2 || bytesToShort(eventData[eventData.length - channel.remainingBytes], eventData[eventData.length - channel.remainingBytes + 1]) < 2) {
                                    channel.remainingBytes = 0;
                                    break;
                                 }

                                 channel.expectedLength = bytesToShort(eventData[eventData.length - channel.remainingBytes], eventData[eventData.length - channel.remainingBytes + 1]);
                                 channel.remainingBytes -= 2;
                                 byte[] recordBuffer = new byte[channel.expectedLength];
                                 channel.partialPacket = new Event(channel, dataEv.seq, dataEv.reliable, recordBuffer, dataEv.type);
                                 if(channel.expectedLength <= channel.remainingBytes) {
                                    System.arraycopy(dataEv.payload, dataEv.payload.length - channel.remainingBytes, channel.partialPacket.payload, 0, channel.expectedLength);
                                    channel.remainingBytes -= channel.expectedLength;
                                    channel.expectedLength = 0;
                                    // A finished record loses its checksum byte in decode. The
                                    // next byte is a marker, and marker 1 means the rest is passed
                                    // through PackBitsDecoder.
                                    channel.partialPacket.payload = channel.decode(channel.partialPacket.payload);
                                    byte marker = channel.partialPacket.payload[0];
                                    data = new byte[channel.partialPacket.payload.length - 1];
                                    System.arraycopy(channel.partialPacket.payload, 1, data, 0, data.length);
                                    channel.partialPacket.payload = data;
                                    if(marker == 1) {
                                       channel.partialPacket.payload = channel.decoder.decodeMessage(data);
                                    }

                                    channel.incoming.addElement(channel.partialPacket);
                                 } else {
                                    System.arraycopy(dataEv.payload, dataEv.payload.length - channel.remainingBytes, channel.partialPacket.payload, 0, channel.remainingBytes);
                                    channel.expectedLength -= channel.remainingBytes;
                                    channel.remainingBytes = 0;
                                 }
                                 continue;
                              }

                              // Continues a record begun in an earlier payload. The write offset
                              // is payload.length - expectedLength, so 4 bytes still owed on a
                              // 5-byte record go to offsets 1..4.
                              if(channel.expectedLength <= channel.remainingBytes) {
                                 System.arraycopy(dataEv.payload, dataEv.payload.length - channel.remainingBytes, channel.partialPacket.payload, channel.partialPacket.payload.length - channel.expectedLength, channel.expectedLength);
                                 channel.remainingBytes -= channel.expectedLength;
                                 channel.expectedLength = 0;
                                 channel.partialPacket.payload = channel.decode(channel.partialPacket.payload);
                                 byte marker = channel.partialPacket.payload[0];
                                 data = new byte[channel.partialPacket.payload.length - 1];
                                 System.arraycopy(channel.partialPacket.payload, 1, data, 0, data.length);
                                 channel.partialPacket.payload = data;
                                 if(marker == 1) {
                                    channel.partialPacket.payload = channel.decoder.decodeMessage(data);
                                 }

                                 channel.incoming.addElement(channel.partialPacket);
                              } else if(channel.expectedLength > channel.remainingBytes) {
                                 System.arraycopy(dataEv.payload, dataEv.payload.length - channel.remainingBytes, channel.partialPacket.payload, channel.partialPacket.payload.length - channel.expectedLength, channel.remainingBytes);
                                 channel.expectedLength -= channel.remainingBytes;
                                 channel.remainingBytes = 0;
                              }
                           }
                        }
                     }
                  }
               } else if(data.length >= 9) {
                  // An ACK of at least 9 bytes passes the acknowledged sequence to removeUpTo, so
                  // those events are no longer held for resend.
                  packetSeq = bytesToInt(data[5], data[6], data[7], data[8]);
                  EventQueue.removeUpTo(channel.sendQueue, packetSeq);
               }
            }

         }
      } catch (IOException thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Sends everything on outgoing while in state 2. After more than 20000 ms with no send, a PING
    * is queued before the loop so it goes out in the same call.
    */
   static void flushOutgoing(ReliableDatagram channel) {
      try {
         if(channel.state == 2) {
            if(System.currentTimeMillis() - channel.lastActivity > KEEPALIVE_INTERVAL) {
               channel.sendControl(TYPE_PING);
               channel.lastActivity = System.currentTimeMillis();
            }

            while(channel.outgoing.size() > 0) {
               Event event = (Event)channel.outgoing.elementAt(0);
               byte[] data = event.payload;
               Datagram datagram = channel.connection.newDatagram(data, data.length);
               if(event.reliable) {
                  // Reliable events stay in sendQueue so a later SYNC can resend them.
                  EventQueue.insertSorted(channel.sendQueue, event);
               }

               // The event is removed before send. If send throws, the event is gone from
               // outgoing, though a reliable one is still held in sendQueue.
               channel.outgoing.removeElement(event);
               channel.connection.send(datagram);
               channel.lastActivity = System.currentTimeMillis();
            }
         }
      } catch (IOException thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * These static accessors let the helper classes reach private members.
    */
   static byte getAckType() {
      return TYPE_ACK;
   }

   static void sendControlTo(ReliableDatagram channel, byte type) {
      channel.sendControl(type);
   }

   static int getRemoteSeq(ReliableDatagram channel) {
      return channel.remoteSeq;
   }

   /**
    * The first call starts a timer with a 300 ms limit. A later call past the limit raises the
    * limit to 2000 ms, restarts the timer, counts a timeout in the static counter shared by all
    * instances, and queues a SYNC asking the peer to resend sequence remoteSeq.
    */
   static void updateRoundTrip(ReliableDatagram channel, int now) {
      if(!channel.hasRoundTrip) {
         channel.hasRoundTrip = true;
         channel.roundTripStart = now;
         channel.roundTripLimit = 300;
      } else {
         channel.roundTripDelta = now - channel.roundTripStart;
         if(channel.roundTripDelta > channel.roundTripLimit) {
            channel.roundTripLimit = 2000;
            channel.roundTripStart = now;
            ++timeoutCount;
            channel.sendControl(TYPE_SYNC);
         }
      }

   }

   /**
    * Clears the timer so the next updateRoundTrip starts again with the 300 ms limit.
    */
   static void resetRoundTrip(ReliableDatagram channel) {
      channel.hasRoundTrip = false;
   }

   /**
    * Moves remoteSeq to the next even data sequence and returns the new value.
    */
   static int advanceRemoteSeq(ReliableDatagram channel, int delta) {
      return channel.remoteSeq += 2;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the same exception object propagates unchanged and nothing is
      // ever returned. The RuntimeException return type only lets callers write throw rethrow(e).
      throw (T) thrown;
   }

}
