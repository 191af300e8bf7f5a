/*
 * Manages one character's on-screen figure, timed speech and per-round counters. render drives the
 * animation each frame: a requested animation starts only after advance returns true for the one
 * already running, and any non-zero animation falls back to animation 0 once it finishes. speak
 * fills dialogue, and tickDialogue clears it a few ticks later. setCards loads a fresh buffer and
 * zeroes the counters, and removeCards and addCards then adjust that buffer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animated, speaking character holding a byte buffer that removeCards and addCards treat as
 * a variable-length list.
 */
public final class Villager {
   public byte role;
   public byte spriteIndex;
   /**
    * -1 means none; otherwise it is the animation that was running when playAnim was called, which
    * render keeps on screen until advance returns true.
    */
   public byte nextAnim = -1;
   public byte queuedAnim = -1;
   public byte currentAnim;
   private AnimState animator;
   private boolean mirrored;
   public int posX;
   public int posY;
   /**
    * Counts completed cycles of animation 0 while idle and resets at 30, so it stays within byte
    * range.
    */
   private byte animTicks = 0;
   public String dialogue = null;
   private byte dialogueTicks = 0;
   private byte seat = 0;
   public byte mode = 0;
   public int score = 100;
   public int scoreChange = 0;
   public boolean idle = false;
   /**
    * Live entries occupy buffer[0] to buffer[bufferLength-1]; the slots past it hold removed
    * values.
    */
   public int bufferLength;
   public int lineIndex;
   public byte[] buffer;
   public byte[] allies;
   public byte[] enemies;
   public byte[] counters;
   public byte[][] chains;
   public byte[][] leftovers;
   public byte[][] groups;
   public byte[] chainCounts;
   public byte phase;
   public byte outcome;
   public byte seenType;
   public byte handScore;
   public int turnsNeeded;
   public byte topRank;
   public byte lowRank;
   public byte topGroup;
   public byte lowGroup;
   public byte speakCount;
   public byte singleCount;
   public byte seenStrength;
   public boolean mustPlay;
   public boolean talking;
   public boolean hasJokers;
   public byte talkCount;
   public byte pairCount;

   public Villager() {
      this.currentAnim = 0;
      this.animator = new AnimState();
   }

   public final void setup(byte seat, byte role) {
      this.seat = seat;
      this.role = role;
      this.updateSprite();
   }

   public final void tickDialogue() {
      if (this.dialogue != null) {
         // speak resets the count, so the text lasts through seven calls and is cleared on the
         // eighth.
         ++this.dialogueTicks;
         if (this.dialogueTicks > 7) {
            this.dialogue = null;
            this.dialogueTicks = 0;
         }
      }
   }

   public final void updateSprite() {
      // role is an offset from sheet 55.
      this.spriteIndex = (byte)(55 + this.role);
      // setSheet ignores a null sheet, leaving the previous one in the animator.
      this.animator.setSheet(CardData.sheets[this.spriteIndex], this.currentAnim);
      this.animTicks = 0;
   }

   /**
    * Seat 0 keeps the villager silent. When a line is skipped, dialogue keeps its old text but
    * the timer still restarts.
    */
   public final void speak(int category) {
      int count;
      if (this.seat == 0) {
         return;
      }

      if (category == 0) {
         // When talkCount is 0 a fixed text is shown; otherwise the text is talkCount followed by
         // a suffix.
         if (this.talkCount == 0) {
            this.dialogue = "不叫";
         } else {
            this.dialogue = this.talkCount + "分";
         }
      } else {
         // randomInt(100) yields 0 to 99, so 76 of 100 draws speak, and category 3 always does;
         // category n picks a random line from dialogTexts[n-1].
         if ((count = DrawUtil.randomInt(100)) <= 75 || category == 3) {
            count = DrawUtil.randomInt(LandlordGameCanvas.dialogTexts[category - 1].length);
            this.dialogue = LandlordGameCanvas.dialogTexts[category - 1][count];
         }
      }

      this.dialogueTicks = 0;
   }

   /**
    * The argument is copied, so later changes to it do not reach this buffer. counters, chains
    * and chainCounts must already be allocated. speakCount keeps its value and seenStrength
    * starts at 17.
    */
   public final void setCards(byte[] buffer) {
      this.buffer = null;
      this.buffer = new byte[buffer.length];
      System.arraycopy(buffer, 0, this.buffer, 0, buffer.length);
      this.bufferLength = this.buffer.length;
      this.turnsNeeded = 0;
      this.phase = 0;
      this.talkCount = 0;
      this.pairCount = 0;
      this.seenType = 0;
      this.handScore = 0;
      this.topRank = 0;
      this.lowRank = 0;
      this.topGroup = 0;
      this.lowGroup = 0;
      this.singleCount = 0;
      this.seenStrength = 17;

      int idx;
      for(idx = 0; idx < this.counters.length; ++idx) {
         this.counters[idx] = 0;
      }

      for(idx = 0; idx < this.chains.length; ++idx) {
         for(int pos = 0; pos < this.chains[idx].length; ++pos) {
            this.chains[idx][pos] = 0;
         }
      }

      for(idx = 0; idx < this.chainCounts.length; ++idx) {
         this.chainCounts[idx] = 0;
      }

      this.hasJokers = false;
      this.talking = false;
      this.lineIndex = 0;
   }

   /**
    * Swap-remove: each match is swapped with the last live entry and bufferLength shrinks, so the
    * order changes. Example: [3,5,7] with {3} removed gives [7,5,3] and length 2.
    */
   public final void removeCards(byte[] data) {
      for(int idx = 0; idx < data.length; ++idx) {
         for(int pos = 0; pos < this.bufferLength; ++pos) {
            if (data[idx] == this.buffer[pos]) {
               byte temp = this.buffer[pos];
               this.buffer[pos] = this.buffer[this.bufferLength - 1];
               this.buffer[this.bufferLength - 1] = temp;
               --this.bufferLength;
               // Only the first match per data entry is removed; a value listed twice removes two
               // copies, and absent values are ignored.
               break;
            }
         }
      }
   }

   /**
    * No capacity check: buffer needs data.length free slots past bufferLength, such as those freed    * by removeCards.
    */
   public final void addCards(byte[] data) {
      for(int idx = 0; idx < data.length; ++idx) {
         // Example: after the removal above, adding {9} writes slot 2, giving [7,5,9] and length
         // 3.
         this.buffer[this.bufferLength] = data[idx];
         ++(this.bufferLength);
      }
   }

   /**
    * Example: while 0 runs, playAnim(2) sets nextAnim 0, queuedAnim 2 and currentAnim 2, so render
    * keeps 0 until advance returns true and then switches to 2.
    */
   public final void playAnim(byte animId) {
      this.animTicks = 0;
      this.nextAnim = this.currentAnim;
      this.queuedAnim = animId;
      this.currentAnim = animId;
   }

   public final void mirror() {
      this.mirrored = true;
   }

   public final void render(Graphics g) {
      // The comparison comes first because setFrame also resets the position cursor, which calling
      // it every frame would hold at 0,0.
      if (this.nextAnim != -1) {
         if (this.animator.frame != this.nextAnim) {
            this.animator.setFrame(this.nextAnim);
         }
      } else if (this.queuedAnim != -1 && this.animator.frame != this.queuedAnim) {
         this.animator.setFrame(this.queuedAnim);
      }

      // mirrored is never cleared, so once set the villager is always drawn mirrored.
      if (this.mirrored) {
         this.animator.draw(g, this.posX, this.posY + 5, true);
      } else {
         this.animator.draw(g, this.posX, this.posY + 5, false);
      }

      try {
         // False keeps the current animation running; true lets the branches below choose what
         // plays next.
         if (!this.animator.advance()) {
            return;
         } else if (this.nextAnim != -1) {
            this.animator.setFrame(this.currentAnim);
            this.nextAnim = -1;
            this.queuedAnim = -1;
         } else {
            if (this.queuedAnim == -1) {
               switch(this.animator.frame) {
                  case 0:
                     // while idle, occasionally play animation 1
                     if (this.idle) {
                        ++this.animTicks;
                        if (this.animTicks >= 30) {
                           this.animTicks = 0;
                           // This is a 20 in 100 chance, checked once every 30 completed cycles.
                           if (DrawUtil.randomInt(100) < 20) {
                              this.playAnim((byte)1);
                           }
                        }
                     }
                     break;
                  default:
                     // A finished non-zero animation requests 0 through playAnim, which again
                     // waits for advance to return true before switching.
                     this.playAnim((byte)0);
               }
            }

         }
      } catch (Exception ex) {
         // Any exception while advancing is printed with the current animation index, and
         // rendering carries on.
         System.out.println("fdsafsda" + this.animator.frame);
      }
   }
}
