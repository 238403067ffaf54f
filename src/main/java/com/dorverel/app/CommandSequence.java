/*
 * Loads scripted sequences from a byte blob and plays them back one at a time, frame by frame,
 * driving the camera, actors, sounds, menus and game events from timed key frames. load() indexes
 * the blob: it records where each entry starts and how long it is, using per-command argument
 * sizes from a shared table. start() arms every entry of one sequence, and update() walks each
 * armed entry's key frames against elapsed time. Between key frames, update() also moves the
 * camera or an actor by a precomputed step. When no entry is still active, the sequence is reset.
 * flushPending() runs update() to completion while the suspended flag set by command 71 is on.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;
import com.dorverel.engine.Display2;
import com.dorverel.engine.IniParser;

import java.util.Hashtable;

public final class CommandSequence extends Sprite {
   /**
    * Shared by all instances and filled once from cmd.ini; maps a command id (Integer) to a byte
    * array whose first element is the number of argument bytes to skip for that command.
    */
   private static Hashtable commandTable;
   private static boolean tableLoaded;
   /**
    * Set and cleared only by command 71 during update(); flushPending() only fast-forwards while
    * it is true.
    */
   private boolean suspended;
   /**
    * Sequence ids, searched by start(); index i of ids, counts and offsets describes sequence i.
    */
   private short[] ids;
   private byte[] counts;
   /**
    * First flat entry index of each sequence; the entry arrays below are shared by all sequences,
    * so sequence s owns indices offsets[s] .. offsets[s]+counts[s]-1.
    */
   private byte[] offsets;
   /**
    * Actor id each entry acts on, filled by start() from the entry header for type 2.
    */
   private short[] targets;
   /**
    * Entry kind read from the blob: 1 moves the camera, 2 and 3 move an actor, and any other value
    * only runs commands.
    */
   private byte[] types;
   private byte[] flags;
   /**
    * Byte length of each entry in the blob, so that startTimes[i] + durations[i] is the first byte
    * after entry i.
    */
   private short[] durations;
   /**
    * Despite the name, the blob position where each entry begins, at its type byte.
    */
   private short[] startTimes;
   /**
    * Time already consumed by each entry, in the same units as MainGame.frameDelta, and compared
    * with key times multiplied by 100.
    */
   private int[] progress;
   /**
    * Bit flags per entry: 1 = active, 4 = loop back to the start at the end, 8 = marked skippable
    * so update() ignores it.
    */
   private byte[] states;
   /**
    * Blob position of the entry's next key frame to run; -1 once a non-looping entry has finished.
    */
   private short[] nextTimes;
   /**
    * Per-time-unit movement steps computed at each key frame, applied between key frames.
    */
   private int[] deltaX;
   private int[] deltaY;
   private ByteStream reader;
   private int count = 0;
   /**
    * Index of the playing sequence, or -1 when none is playing; isRunning() tests this.
    */
   private int currentIndex = -1;
   private int total = 0;
   /**
    * True only inside flushPending(), so commands 73 and 78 read their arguments but do not
    * enqueue work while fast-forwarding.
    */
   private boolean skipping = false;

   /**
    * Stops playback and rewinds every entry of the slot: next key goes back to the entry start,
    * the active bit is cleared, and progress and steps are zeroed, so a later start() begins from
    * time zero. Bit 8 and bit 4 are left as they are.
    */
   private void resetSlot(int slot) {
      this.currentIndex = -1;
      // Event is dispatched before the per-entry reset, with currentIndex already -1.
      Event.dispatch(Event.obtain(3, new int[]{138}, -1, -1));
      byte offset = this.offsets[slot];
      int entry = this.counts[slot];
      --entry;

      while(entry >= 0) {
         int index = offset + entry;
         this.nextTimes[index] = this.startTimes[index];
         this.states[index] &= -2;
         this.progress[index] = 0;
         this.deltaX[index] = 0;
         this.deltaY[index] = 0;
         --entry;
      }

   }

   /**
    * Returns true when no entry of the slot still has the active bit; slot -1 counts as idle,
    * which lets flushPending() stop once update() has reset the slot.
    */
   private boolean isSlotIdle(int slot) {
      boolean idle = true;
      if(slot != -1) {
         byte offset = this.offsets[slot];
         byte[] entryStates = this.states;

         int entry;
         for(entry = this.counts[slot] - 1; entry >= 0; --entry) {
            if((entryStates[offset + entry] & 1) != 0) {
               idle = false;
               break;
            }
         }
      }

      return idle;
   }

   public final boolean isSuspended() {
      return this.suspended;
   }

   /**
    * Drops all loaded sequence data but keeps the reader object, resetting it; deltaX and deltaY
    * arrays and the suspended flag are not touched here.
    */
   public final void release() {
      if(this.reader != null) {
         this.reader.reset();
      }

      this.count = 0;
      this.ids = null;
      this.counts = null;
      this.offsets = null;
      this.total = 0;
      this.types = null;
      this.flags = null;
      this.progress = null;
      this.durations = null;
      this.states = null;
      this.nextTimes = null;
      this.startTimes = null;
      this.currentIndex = -1;
      this.targets = null;
   }

   /**
    * Searches ids from the last one down, so with duplicate ids the highest index wins; an unknown
    * id does nothing.
    */
   public final void start(int id) {
      short[] sequenceIds = this.ids;
      int search = this.count - 1;

      int slot;
      while(true) {
         if(search < 0) {
            slot = -1;
            break;
         }

         if(sequenceIds[search] == id) {
            slot = search;
            break;
         }

         --search;
      }

      if(slot >= 0) {
         // Only a found sequence hides the hint, takes over currentIndex and dispatches the start
         // event; any sequence that was playing is replaced without being reset.
         MainGame.hideHint();
         this.currentIndex = slot;
         Event.dispatch(Event.obtain(3, new int[]{137}, -1, -1));
         byte offset = this.offsets[slot];
         int entryCount = this.counts[slot];

         for(int entry = entryCount - 1; entry >= 0; --entry) {
            int index = offset + entry;
            ByteStream stream = this.reader;
            if(index < this.total && index >= 0) {
               // Seeks past the type and flags bytes to the header data that load() skipped.
               stream.seek(this.startTimes[index] + 2, 0);
               switch(this.types[index]) {
               // Type 2 carries the target actor id; type 3 carries a short that is read and
               // discarded so the reader stays aligned; other types have no extra header.
               case 2:
                  this.targets[index] = stream.readShort();
                  break;
               case 3:
                  stream.readShort();
               case 1:
               default:
                  break;
               }

               byte[] entryStates = this.states;
               // Assigning 1 both activates the entry and clears bits 4 and 8 left from earlier
               // runs.
               entryStates[index] = 1;
               entryStates[index] |= 0;
               // Skips the key frame count, leaving the reader on the first key frame, whose
               // position becomes the entry's first scheduled key.
               stream.seek(2, 1);
               this.nextTimes[index] = (short)stream.getPosition();
            }
         }

      }
   }

   public final boolean isRunning() {
      return this.currentIndex >= 0;
   }

   @Override
   public final boolean handleEvent(Event event) {
      return false;
   }

   /**
    * Stops the playing sequence and rewinds its entries through resetSlot().
    */
   public final void applyViewDef() {
      this.resetSlot(this.currentIndex);
   }

   public final void load(byte[] data) {
      // The command size table is parsed once per process and shared, because later loads need the
      // same sizes.
      if(!tableLoaded) {
         commandTable = IniParser.parseFile("/cmd.ini", 0, 2, "cmd", "UTF-8");
         tableLoaded = true;
      }

      // Layout of the blob: an unsigned count, then per sequence a short id and a byte entry
      // count, then all entries back to back in sequence order.
      if(data != null) {
         this.reader = new ByteStream(data);
         ByteStream stream = this.reader;
         int sequenceCount = stream.readUnsignedByte();
         this.count = sequenceCount;
         short[] sequenceIds;
         this.ids = sequenceIds = new short[sequenceCount];
         byte[] entryCounts;
         this.counts = entryCounts = new byte[sequenceCount];
         byte[] entryOffsets;
         this.offsets = entryOffsets = new byte[sequenceCount];
         int entryTotal = 0;

         for(int sequence = 0; sequence < sequenceCount; ++sequence) {
            sequenceIds[sequence] = stream.readShort();
            entryCounts[sequence] = stream.readByte();
            // Offsets are a running sum of counts; for counts 2, 3, 1, the offsets are 0, 2, 5,
            // and the total is 6.
            entryOffsets[sequence] = (byte)entryTotal;
            entryTotal += entryCounts[sequence];
         }

         this.total = entryTotal;
         this.targets = new short[entryTotal];
         this.types = new byte[entryTotal];
         this.flags = new byte[entryTotal];
         this.startTimes = new short[entryTotal];
         this.durations = new short[entryTotal];
         this.progress = new int[entryTotal];
         this.deltaX = new int[entryTotal];
         this.deltaY = new int[entryTotal];
         this.nextTimes = new short[entryTotal];
         this.states = new byte[entryTotal];
         short[] entryStarts = this.startTimes;
         byte[] entryTypes = this.types;
         byte[] entryFlags = this.flags;
         short[] entryLengths = this.durations;

         // Each entry is type byte, flags byte, optional 2-byte header for types 2 and 3, a short
         // key count, then per key a short time, a byte command count and the commands.
         for(int entry = 0; entry < entryTotal; ++entry) {
            entryStarts[entry] = (short)stream.getPosition();
            entryTypes[entry] = stream.readByte();
            entryFlags[entry] = stream.readByte();
            switch(entryTypes[entry]) {
            case 2:
               // Type 2 and type 3 each skip 2 header bytes; type 3 falls through into the break.
               stream.seek(2, 1);
               break;
            case 3:
               stream.seek(2, 1);
            case 1:
            default:
               break;
            }

            // Each key frame is walked only to find where the entry ends; commands are not
            // executed here.
            short keyCount = stream.readShort();

            for(int key = 0; key < keyCount; ++key) {
               // Skips the key frame's time short.
               stream.seek(2, 1);
               byte commandCount = stream.readByte();

               // skip each command's arguments using the sizes from cmd.ini
               for(int command = 0; command < commandCount; ++command) {
                  int commandId = stream.readUnsignedByte();
                  stream.seek(((byte[])commandTable.get(new Integer(commandId)))[0], 1);
               }
            }

            // Length is measured after the last key frame, so update() can tell when the reader
            // has run past the entry's final key.
            entryLengths[entry] = (short)(stream.getPosition() - entryStarts[entry]);
         }

      }
   }

   @Override
   public final void update() {
      // Only the sequence in currentIndex is advanced; entries without the active bit or with the
      // skippable bit are left alone.
      if(this.isRunning()) {
         int slot = this.currentIndex;
         // Skips when the loaded data had zero sequences.
         if(this.counts.length > 0) {
            byte offset = this.offsets[slot];
            int end = this.counts[slot] + offset;

            for(int index = offset; index < end; ++index) {
               if(index < this.total && index >= 0) {
                  byte state = this.states[index];
                  // Entries marked skippable by markSkippable() stay active, so the slot is never
                  // reported idle through them.
                  if((state & 1) != 0 && (state & 8) == 0) {
                     int frameDelta = MainGame.frameDelta;
                     short[] times = this.nextTimes;
                     ByteStream stream = this.reader;
                     int[] elapsed = this.progress;
                     if(times[index] >= 0) {
                        // Target time for this frame; the do-while below consumes as many key
                        // frames as fit before it.
                        int now = elapsed[index] + frameDelta;
                        byte[] entryStates = this.states;

                        // Example: progress 0, frameDelta 250, keys at times 1, 2 and 3 (100, 200
                        // and 300). Pass one runs key 100 and sets progress to 100. Pass two runs
                        // key 200. Pass three sees 300 > 250, moves by step × 50, sets progress to
                        // 250 and ends.
                        do {
                           stream.seek(times[index], 0);
                           // Key times in the blob are stored divided by 100 relative to progress
                           // and frameDelta.
                           int keyTime = stream.readShort() * 100;
                           if(now >= keyTime) {
                              // Progress snaps to the key time rather than now, so any leftover
                              // time is handled by the next pass of the loop.
                              elapsed[index] = keyTime;
                              int commandCount = stream.readUnsignedByte();

                              // run every command of this key frame; each reads its own arguments
                              for(int command = 0; command < commandCount; ++command) {
                                 // Every command must read exactly its own argument bytes, even
                                 // when it does nothing with them, or the following commands are
                                 // parsed from the wrong place.
                                 switch(stream.readUnsignedByte()) {
                                 case 11: {
                                    // Places the camera directly and clears its follow target.
                                    short x = stream.readShort();
                                    short y = stream.readShort();
                                    MainGame.shakeCamera.setPositionClamped(x, y);
                                    MainGame.shakeCamera.setTarget((Sprite)null);
                                    break;
                                 }
                                 case 12: {
                                    short x = stream.readShort();
                                    short y = stream.readShort();
                                    MainGame.shakeCamera.centerOn(null, x, y);
                                    break;
                                 }
                                 case 13: {
                                    int entryOffset = stream.readUnsignedByte();
                                    short x = stream.readShort();
                                    short y = stream.readShort();
                                    // The byte is an entry index relative to the playing sequence,
                                    // picking another entry's target actor to centre on.
                                    Sprite target = zGlobal.getLayerObject(this.targets[entryOffset + this.offsets[this.currentIndex]]);
                                    MainGame.shakeCamera.centerOn(target, x, y);
                                    break;
                                 }
                                 case 21: {
                                    short x = stream.readShort();
                                    short y = stream.readShort();
                                    // Cases 21 to 28 act on this entry's own target actor set by
                                    // start().
                                    zGlobal.getLayerObject(this.targets[index]).setScreenPos(x, y);
                                    break;
                                 }
                                 case 22: {
                                    short action = stream.readShort();
                                    zGlobal.getLayerObject(this.targets[index]).setAction(action, -1);
                                    break;
                                 }
                                 case 23: {
                                    int flag = stream.readInt();
                                    zGlobal.getLayerObject(this.targets[index]).setStatusFlag(flag, true);
                                    break;
                                 }
                                 case 24: {
                                    int flag = stream.readInt();
                                    zGlobal.getLayerObject(this.targets[index]).setStatusFlag(flag, false);
                                    break;
                                 }
                                 case 25: {
                                    short layer = stream.readShort();
                                    zGlobal.getLayerObject(this.targets[index]).renderer.setType(layer);
                                    break;
                                 }
                                 case 26: {
                                    short z = stream.readShort();
                                    zGlobal.getLayerObject(this.targets[index]).setZ(z);
                                    break;
                                 }
                                 case 28: {
                                    short view = stream.readShort();
                                    // The second short is read only to keep the reader aligned.
                                    stream.readShort();
                                    zGlobal.getLayerObject(this.targets[index]).setView(view, null, -1);
                                    break;
                                 }
                                 // Cases 31 to 46 have no effect here and only consume their
                                 // arguments.
                                 case 31:
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 32:
                                    stream.readShort();
                                    break;
                                 case 34:
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 35:
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 36:
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 37:
                                    stream.readShort();
                                    break;
                                 case 38:
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 39:
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                 case 46:
                                    stream.readShort();
                                    break;
                                 case 50: {
                                    short actorId = stream.readShort();
                                    Sprite actor = zGlobal.getLayerObject(actorId);
                                    if(actor != null) {
                                       // Status flag 4 is cleared to enable the actor and set by
                                       // case 51 to destroy it; a missing actor is ignored.
                                       actor.setStatusFlag(4, false);
                                       break;
                                    }

                                    String message = "try to enable a null actor:" + actorId;
                                    break;
                                 }
                                 case 51: {
                                    short actorId = stream.readShort();
                                    Sprite actor = zGlobal.getLayerObject(actorId);
                                    if(actor != null) {
                                       actor.setStatusFlag(4, true);
                                       break;
                                    }

                                    String message = "try to destroy a null actor:" + actorId;
                                    break;
                                 }
                                 case 52:
                                    MainGame.showHint(stream.readShort(), stream.readShort());
                                    break;
                                 case 53:
                                    Event.dispatch(Event.obtain(3, new int[]{130, 2, stream.readShort(), stream.readShort(), stream.readByte(), stream.readShort()}, -1, -1));
                                    break;
                                 case 55: {
                                    byte soundId = stream.readByte();
                                    boolean looping = stream.readBoolean();
                                    // Sound commands are dropped when both soundOn and extraOption
                                    // are off; a negative id stops all sounds, and a looping sound
                                    // is played with count -1 instead of 1.
                                    if(!MainGame.soundOn && !MainGame.extraOption) {
                                       break;
                                    }

                                    if(soundId < 0) {
                                       SoundPlayer.stopAll();
                                       break;
                                    }

                                    SoundPlayer.playSound(soundId, looping ? -1 : 1);
                                    break;
                                 }
                                 case 57:
                                    Display2.resetKeyState();
                                    break;
                                 case 59:
                                    Event.dispatch(Event.obtain(7, new int[]{1, stream.readShort(), stream.readByte(), stream.readShort()}, -1, MainGame.hero.getPriority()));
                                    break;
                                 case 60:
                                    Event.dispatch(Event.obtain(3, new int[]{136, stream.readByte(), stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte(), stream.readByte()}, -1, -1));
                                    break;
                                 case 61:
                                    Event.dispatch(Event.obtain(7, new int[]{2, stream.readShort(), stream.readByte()}, -1, MainGame.hero.getPriority()));
                                    break;
                                 case 65:
                                    MainGame.enterScene(stream.readByte(), stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort());
                                    break;
                                 case 66:
                                    MainGame.unlockStage(stream.readByte(), stream.readByte());
                                    break;
                                 case 67:
                                    MainGame.lockStage(stream.readByte(), stream.readByte());
                                    break;
                                 case 68:
                                    Event.dispatch(Event.obtain(3, new int[]{139, stream.readByte(), stream.readByte()}, -1, -1));
                                    break;
                                 case 69:
                                    // The four unsigned bytes form one big-endian int; bytes 0x01
                                    // 0x02 0x03 0x04 give 0x01020304.
                                    Event.dispatch(Event.obtain(3, new int[]{134, stream.readUnsignedByte() << 24 | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte(), stream.readShort(), stream.readByte()}, -1, -1));
                                    break;
                                 case 70:
                                    Event.dispatch(Event.obtain(3, new int[]{135}, -1, -1));
                                    break;
                                 case 71: {
                                    boolean enabled = stream.readBoolean();
                                    // This flag is what makes flushPending() fast-forward; buttons
                                    // are set only when it turns on.
                                    this.suspended = enabled;
                                    if(enabled) {
                                       MainGame.setButtons(-1, 13, enabled);
                                    }
                                    break;
                                 }
                                 case 72: {
                                    short actorId = stream.readShort();
                                    boolean enabled = stream.readBoolean();
                                    Sprite actor = zGlobal.getLayerObject(actorId);
                                    if(actor != null) {
                                       actor.setStatusFlag(64, enabled);
                                       break;
                                    }

                                    String message = "try to enable a null actor:" + actorId;
                                    break;
                                 }
                                 case 73: {
                                    int first = stream.readInt();
                                    int second = stream.readInt();
                                    int third = stream.readInt();
                                    short x = stream.readShort();
                                    short y = stream.readShort();
                                    byte kind = stream.readByte();
                                    // Arguments are always read, but the queued event is created
                                    // only during normal playback.
                                    if(!this.skipping) {
                                       QteEvent.enqueue(first, second, third, x, y, kind);
                                    }
                                    break;
                                 }
                                 case 74:
                                    // When this path is taken, every entry of every loaded
                                    // sequence gets bit 8, so update() stops advancing them and
                                    // the playing slot stays non-idle.
                                    if(PayGate.isPayEnabled(1) && !MainGame.mapUnlocked) {
                                       this.markSkippable();
                                       MainGame.startFilter(1);
                                       break;
                                    }

                                    Event.post(Event.obtain(3, new int[]{183, 1}, -1, -1));
                                    break;
                                 case 75:
                                    Event.dispatch(Event.obtain(3, new int[]{145, stream.readByte()}, -1, -1));
                                    break;
                                 case 76:
                                    MainGame.setButtons(stream.readShort(), stream.readShort(), true);
                                    break;
                                 case 77:
                                    MainGame.topLayer.open();
                                    break;
                                 case 78: {
                                    short first = stream.readShort();
                                    short second = stream.readShort();
                                    short third = stream.readShort();
                                    short fourth = stream.readShort();
                                    short fifth = stream.readShort();
                                    short sixth = stream.readShort();
                                    short seventh = stream.readShort();
                                    short eighth = stream.readShort();
                                    if(!this.skipping) {
                                       LevelScriptHandler.addAnimatedSprite(first, second, third, fourth, fifth, sixth, seventh, eighth);
                                    }
                                    break;
                                 }
                                 case 79:
                                    MainGame.showDialogText(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                                    break;
                                 case 81: {
                                    byte friend = stream.readByte();
                                    byte friendState = stream.readByte();
                                    FriendScreen.setFriendState(friend, friendState);
                                    if(friendState == 1) {
                                       // Friend state 1 also adds 100 rage to the hero.
                                       MainGame.hero.addRage(100);
                                    }
                                    break;
                                 }
                                 case 82:
                                    MainGame.setHudVisible(false);
                                    MainGame.openPopupMenu(20, -1);
                                    break;
                                 case 83:
                                    MainGame.setHudVisible(false);
                                    MainGame.openPopupMenu(200, -1);
                                    break;
                                 case 84:
                                    MainGame.setHudVisible(false);
                                    // Popup 204 opens with this object's priority; the two other
                                    // popups use -1.
                                    MainGame.openPopupMenu(204, this.getPriority());
                                    break;
                                 case 85:
                                    MainGame.startFade(stream.readShort(), stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readByte(), stream.readInt());
                                    break;
                                 case 86:
                                    MainGame.clearFade();
                                    break;
                                 case 87:
                                    MainGame.clearOverlay();
                                    break;
                                 case 88:
                                    GameHud.setMapOffset(stream.readShort(), stream.readShort(), stream.readBoolean());
                                    break;
                                 case 89: {
                                    short effect = stream.readShort();
                                    Effect.spawn(effect, MainGame.hero);
                                    break;
                                 }
                                 case 90:
                                    Event.dispatch(Event.obtain(3, new int[]{141, stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte()}, -1, -1));
                                    break;
                                 case 91:
                                    MainGame.startFlash(stream.readByte());
                                    break;
                                 case 92:
                                    MainGame.gameHud.hide();
                                    break;
                                 default:
                                    break;
                                 }
                              }

                              short[] starts = this.startTimes;
                              short[] lengths = this.durations;
                              int position = stream.getPosition();
                              short start = starts[index];
                              // Reaching the recorded entry end means the key just run was the
                              // last one.
                              if(position >= lengths[index] + start) {
                                 // end of the entry: loop it if flagged, otherwise stop it
                                 if((entryStates[index] & 4) != 0) {
                                    // A looping entry restarts at its entry start position; the
                                    // next pass will treat the type and flags bytes as a key time.
                                    times[index] = starts[index];
                                 } else {
                                    // Setting -1 ends the do-while and the outer check, and
                                    // clearing bit 1 lets isSlotIdle() see the entry as finished.
                                    times[index] = -1;
                                    entryStates[index] &= -2;
                                 }
                              } else {
                                 // Not at the end: remember the next key's position, then peek at
                                 // its time and commands to prepare movement toward it.
                                 times[index] = (short)stream.getPosition();
                                 // Span is the time left until the next key; example: next key 5
                                 // (500) with progress 300 gives 200.
                                 int span = stream.readShort() * 100 - elapsed[index];
                                 int nextCount = stream.readUnsignedByte();
                                 byte[] entryTypes = this.types;
                                 switch(entryTypes[index]) {
                                 case 1:
                                 case 2:
                                 case 3: {
                                    // look ahead for the next key frame's move command to compute the per-tick step
                                    int moveCommand;
                                    // Each movement type looks for its own positioning command in
                                    // the next key: 11 for the camera, 21 for an actor, 41 for
                                    // type 3.
                                    if(3 == entryTypes[index]) {
                                       moveCommand = 41;
                                    } else if(2 == entryTypes[index]) {
                                       moveCommand = 21;
                                    } else {
                                       moveCommand = 11;
                                    }

                                    int found = -1;
                                    int scan = 0;
                                    int targetX;
                                    int targetY;
                                    // Commands before the move command are skipped by their table
                                    // size; an id missing from the table is skipped with zero
                                    // bytes. If no match is found, the target stays 0 and no
                                    // movement is set.
                                    while(true) {
                                       if(scan >= nextCount) {
                                          targetX = 0;
                                          targetY = 0;
                                          break;
                                       }

                                       found = stream.readUnsignedByte();
                                       if(found == moveCommand) {
                                          targetX = Display2.intToFixed(stream.readShort());
                                          targetY = Display2.intToFixed(stream.readShort());
                                          break;
                                       }

                                       byte[] argumentInfo = (byte[])commandTable.get(new Integer(found));
                                       if(argumentInfo != null) {
                                          stream.seek(argumentInfo[0], 1);
                                       }

                                       ++scan;
                                    }

                                    short[] actorIds = this.targets;
                                    int currentX;
                                    int currentY;
                                    // Camera entries start from the camera position; actor entries
                                    // from their target actor.
                                    if(1 == entryTypes[index]) {
                                       currentX = MainGame.shakeCamera.posX;
                                       currentY = MainGame.shakeCamera.posY;
                                    } else {
                                       currentX = zGlobal.getLayerObject(actorIds[index]).posX;
                                       currentY = zGlobal.getLayerObject(actorIds[index]).posY;
                                    }

                                    this.deltaX[index] = 0;
                                    this.deltaY[index] = 0;
                                    // Only positive targets set a step, so a target of 0 on one
                                    // axis leaves that axis still. Example: current X 1000, target
                                    // X 3000, span 200 gives a step of 10 per time unit.
                                    if(found == moveCommand) {
                                       if(targetX > 0) {
                                          this.deltaX[index] = (targetX - currentX) / span;
                                       }

                                       if(targetY > 0) {
                                          this.deltaY[index] = (targetY - currentY) / span;
                                       }
                                    }
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                              }
                           } else if((entryStates[index] & 1) != 0) {
                              // between key frames: move the camera or actor by the stored step
                              switch(this.types[index]) {
                              case 1: {
                                 int passed = now - elapsed[index];
                                 int x = MainGame.shakeCamera.posX + this.deltaX[index] * passed;
                                 int cameraY = MainGame.shakeCamera.posY;
                                 int y = passed * this.deltaY[index] + cameraY;
                                 MainGame.shakeCamera.setPositionClamped(Display2.fixedRound(x), Display2.fixedRound(y));
                                 break;
                              }
                              case 2:
                              case 3: {
                                 int passed = now - elapsed[index];
                                 Sprite actor = zGlobal.getLayerObject(this.targets[index]);
                                 int x = actor.posX + this.deltaX[index] * passed;
                                 int actorY = actor.posY;
                                 int y = passed * this.deltaY[index] + actorY;
                                 // The hero is not moved unless it has status 64, which case 72
                                 // sets and clears on actors.
                                 if(actor == MainGame.hero && !actor.hasStatus(64)) {
                                    break;
                                 }

                                 actor.setX(x);
                                 actor.setY(y);
                                 break;
                              }
                              default:
                                 break;
                              }

                              // Progress catches up to now, which ends the do-while.
                              elapsed[index] = now;
                           } else {
                              elapsed[index] = now;
                           }

                           // Rewinds the reader; every pass seeks again from times[index], so this
                           // only leaves the reader at zero after the loop.
                           stream.seek(0, 0);
                        } while(times[index] >= 0 && now > elapsed[index]);
                     }
                  }
               }
            }
         }

         // Once every entry is finished, the sequence stops, and currentIndex returns to -1.
         if(this.isSlotIdle(slot)) {
            this.resetSlot(slot);
         }
      }

   }

   /**
    * Sets bit 8 on every entry of every loaded sequence, not just the playing one; the bit is
    * cleared only when start() rewrites an entry's state.
    */
   public final void markSkippable() {
      for(int slot = this.count - 1; slot >= 0; --slot) {
         byte offset = this.offsets[slot];

         for(int entry = this.counts[slot] - 1; entry >= 0; --entry) {
            int index = offset + entry;
            if(index < this.total && index >= 0) {
               this.states[index] |= 8;
            }
         }
      }

   }

   /**
    * Returns false and does nothing unless a command 71 turned suspension on. Otherwise it calls
    * update() repeatedly, each time adding MainGame.frameDelta, until the playing sequence has no
    * active entry.
    */
   public final boolean flushPending() {
      boolean flushed = false;
      if(this.suspended) {
         this.skipping = true;

         while(!this.isSlotIdle(this.currentIndex)) {
            this.update();
         }

         this.skipping = false;
         this.suspended = false;
         flushed = true;
      }

      return flushed;
   }
}
