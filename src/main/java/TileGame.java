/*
 * Runs one table of a three-seat card game: it deals a 54-card deck, runs bidding for the landlord
 * seat, checks and ranks each play, picks plays for computer seats (and hints for seat 0), applies
 * items and settles scores when a hand empties. turnState holds the round's phase, and
 * changeTurnState does each phase's setup on entry. handleTurn reacts to seat 0's actions, while
 * runAiTurn, tickPending and tickWait drive computer seats and pacing by counting ticks before
 * advanceTurn moves play on. Cards are the numbers 1 to 54, and rankOf turns them into ranks 3 to
 * 17. The per-seat counters, chains and groups that countRanks and analyzeHand build feed every
 * computer pick, and all scene and display state lives on the shared LandlordGameCanvas, which
 * this class writes directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class TileGame {
    /**
     * Current scene code, written by setAction; it is static, so every instance shares it.
     */
    public static byte scene = -1;
    public boolean animating;
    /**
     * Ticks counted by tickPending since startPending. The value is compared before it is
     * incremented, so the pending step ends on the twelfth tick.
     */
    private int animTimer;
    public int stepCount;
    /**
     * Every card played this round, boxed as Byte in play order. Items 1 and 5 draw from it at
     * random, and turn state 0 empties it.
     */
    public Vector discards;
    /**
     * Cards dealt to each seat, 17 in modes 1 and 2.
     */
    private byte dealCount;
    public boolean bombPlayed;
    public int chatTimer;
    /**
     * Cards played this round per rank, at index rank - 3 for ranks 3 to 17; playCards derives
     * bestRank from it.
     */
    private byte[] playedCounts;
    public boolean levelCleared;
    /**
     * While locked is set, lockIndex counts passes in passTurn and lockCount names the seat the
     * lock allows to play; all three are cleared at the start of a round.
     */
    private byte lockCount;
    private byte lockIndex;
    private boolean locked;
    /**
     * Round multiplier: 1 at the start of each round and raised by playCards for qualifying kind
     * 13 or 14 plays; settleRound multiplies the score change by it.
     */
    public byte multiplier;
    public byte mode;
    /**
     * Seat that won the bidding, or -1 before that; -1 when turn state 0 starts makes it pick a
     * random first seat.
     */
    public byte landlord;
    /**
     * Highest bid so far, 0 to 3. A value of 0 when bidding ends makes the deal start again.
     */
    public byte bidLevel;
    /**
     * Seat 0's bid value in state 3 and the hand position used by hints in state 5.
     */
    public int cursor;
    public boolean busy;
    private byte sortOrder;
    public byte stage;
    public String message;
    /**
     * Bids placed since the last reset. The bid that starts with this at playerCount - 1 ends
     * bidding.
     */
    public int moveCount;
    /**
     * Seat 0 is the one whose cards are marked and played through handleTurn; seats 1 and 2 are
     * placed on screen by setupPlayer.
     */
    public Villager[] players;
    public byte playerCount;
    public boolean redraw;
    public byte currentPlayer;
    private byte prevPlayer;
    /**
     * Seat that owns the play on the table, or -1 when the table is free to lead.
     */
    public byte lastPlayer;
    /**
     * The three cards left over after dealing; state 4 adds them to the landlord's hand.
     */
    public byte[] bottomCards;
    public byte heldDirection;
    public byte startMode;
    /**
     * Highest rank not yet used up by played cards, from 17 down; aiPlay compares a seat's top
     * rank with it.
     */
    private byte bestRank;
    /**
     * Seat of the latest positive bid, and so the landlord-to-be; cleared to -1 once state 4 seats
     * the landlord.
     */
    private byte pendingPlayer;
    /**
     * One flag per position in seat 0's hand buffer, set for the cards currently chosen.
     */
    public boolean marked[];
    /**
     * Current phase of the round, set only at the end of changeTurnState.
     */
    public byte turnState;
    /**
     * Set by placeBid when bidding is over.
     */
    private boolean finished;
    public boolean waiting;
    private int waitTimer;
    /**
     * Number of card numbers that share one rank below tileLimit, 4 in both modes.
     */
    public static byte groupSize;
    public boolean pendingAnim;
    /**
     * How many times seat 0 has asked for a hint in a row; findGroupCards skips that many groups
     * toward stronger ones.
     */
    private int autoPick;
    public byte lastPlayed[];
    /**
     * Kind of the play on the table as returned by classifyHand; 0 means no play.
     */
    private byte lastType;
    /**
     * Deciding rank of the play on the table, from evaluateStrength; 0 when the table is free.
     */
    private byte lastStrength;
    private byte[] deck;
    /**
     * First card number that rankOf treats as rank 16 or 17 rather than a normal rank; set to 53.
     */
    public static byte tileLimit;
    public boolean inputBlocked;
    /**
     * Card count below which a seat counts as nearly out in the computer's play choices; 3 in
     * modes 1 and 2.
     */
    private byte minRun;
    public byte subPhase;
    public byte subState;
    public byte targetPlayer;
    public int messageTimer;
    /**
     * Set to 4 when bidding opens and to 4 - bidLevel after each positive bid.
     */
    public int bidRemaining;
    public static byte nextScene;
    public LandlordGameCanvas game;

    /**
     * The constructor starts in mode 1 with the chat timer at -1 and all play flags cleared.
     * newRound must still run before any turn method, because players, deck and the rank arrays
     * are only created there, and marked only in dealCards.
     */
    public TileGame() {
        this.chatTimer = -1;
        this.discards = new Vector();
        this.mode = 1;
        this.levelCleared = false;
        this.animating = false;
        this.inputBlocked = false;
        this.locked = false;
        this.bombPlayed = false;
        this.waiting = false;
        this.pendingAnim = false;
        this.cursor = 0;
    }

    /**
     * Takes the single canvas instance, hands it this game and the MIDlet's Display, and switches
     * it to scene 30. game is null until this runs, and nearly every other method reads it.
     */
    public final void startGame() {
        this.game = LandlordGameCanvas.getInstance();
        this.game.attach(this, Display.getDisplay(GameMidlet.instance));
        this.game.setScene((byte)30);
    }

    /**
     * Switches to scene action after resetting the canvas state that scene starts from: scenes 16
     * and 17 open at page 0, scene 18 at setup cursor 0, and scene 21 with no dialog showing.
     * stepCount restarts at 0 for every scene.
     */
    public final void setAction(byte action) {
        switch (action) {
            case 16: 
            case 17: {
                this.game.pageIndex = 0;
                break;
            }
            case 18: {
                this.game.setupCursor = 0;
                break;
            }
            case 21: {
                this.game.dialogShowing = false;
                break;
            }
        }
        this.stepCount = 0;
        TileGame.scene = action;
    }

    /**
     * Builds a fresh table: it picks the mode, sizes the deck and seats, seats the players and
     * enters turn state 0. In level play (startMode 1) the mode and the opponents come from the
     * selected level; otherwise seat 0 keeps currentSeat's sprite and the opponents get distinct
     * random sprites.
     */
    public final void newRound() {
        if (this.startMode == 1) {
            this.mode = this.game.levelFlags[this.game.selectedLevel];
        }
        this.levelCleared = false;
        this.deck = null;
        this.bottomCards = null;
        this.players = null;
        // Only modes 1 and 2 set up a deck. Both use 54 cards, 3 seats, 17 cards each and 3 bottom
        // cards, read ranks through tileLimit 53 and groupSize 4, and set a three-card threshold
        // in minRun.
        if (this.mode == 1 || this.mode == 2) {
            this.deck = new byte[54];
            this.bottomCards = new byte[3];
            this.playerCount = 3;
            this.dealCount = 17;
            tileLimit = 53;
            groupSize = 4;
            this.minRun = 3;
        }
        this.players = new Villager[this.playerCount];
        if (this.startMode == 1) {
            this.players[0] = new Villager();
            this.setupPlayer((byte)0, (byte)1);
            int i = 1;
            while (i < this.playerCount) {
                this.players[i] = new Villager();
                // levelOpponents holds one pair per opponent: the sprite at (i-1)*2 and the
                // starting score at i*2-1.
                this.setupPlayer((byte)i, (byte)this.game.levelOpponents[this.game.selectedLevel][(i - 1) * 2]);
                // This is set after setupPlayer has given the opponent 100, so the level's
                // starting score replaces that default.
                this.players[i].score = this.game.levelOpponents[this.game.selectedLevel][i * 2 - 1];
                ++i;
            }
        } else {
            // seatPool lists sprites 0 to 8, and writing the last entry over currentSeat's entry
            // removes seat 0's sprite from the first eight entries. For seat i the draw indexes
            // the first seatPool.length - i entries, and the entry drawn is replaced by the last
            // entry still in range, so no sprite repeats. For example, currentSeat 2 gives
            // {0,1,8,3,4,5,6,7,8}; seat 1 draws from the first eight entries and seat 2 from the
            // first seven.
            byte[] seatPool = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
            seatPool[this.game.currentSeat] = seatPool[seatPool.length - 1];
            int i = 0;
            while (i < this.playerCount) {
                this.players[i] = new Villager();
                if (i == 0) {
                    this.setupPlayer((byte)i, this.game.currentSeat);
                } else {
                    int idx = DrawUtil.randomInt(seatPool.length - i);
                    this.setupPlayer((byte)i, seatPool[idx]);
                    seatPool[idx] = seatPool[seatPool.length - i - 1];
                }
                ++i;
            }
        }
        // Seat 0 is mirrored here and seat 2 in setupPlayer; seat 1 is not mirrored.
        this.players[0].mirror();
        // Allocated before changeTurnState(0) because state 0 clears it by its length.
        this.playedCounts = new byte[15];
        this.landlord = -1;
        this.currentPlayer = -1;
        this.changeTurnState((byte)0);
    }

    /**
     * Prepares seat slot. For an opponent it sets up the sprite and loads data 55 + sprite through
     * CardData and CardUtil; seats 1 and 2 then get their screen positions, and every seat gets
     * its analysis arrays. counters has 15 entries, one per rank 3 to 17; the three chain rows
     * have 12 entries for ranks 3 to 14; groups holds four size classes and leftovers two. Seat 0
     * keeps the carried-over game.score, and the other seats start at 100.
     */
    private void setupPlayer(byte slot, byte sprite) {
        if (slot != 0) {
            this.players[slot].setup(slot, sprite);
            CardData.load("a", new int[]{55 + sprite});
            CardUtil.build(CardData.key);
        }
        switch (slot) {
            case 1: {
                this.players[slot].posX = 200;
                this.players[slot].posY = 60;
                break;
            }
            case 2: {
                this.players[slot].posX = 45;
                this.players[slot].posY = 60;
                this.players[slot].mirror();
                break;
            }
        }
        this.players[slot].counters = new byte[15];
        this.players[slot].chains = new byte[3][];
        int d = 0;
        while (d < this.players[slot].chains.length) {
            this.players[slot].chains[d] = new byte[12];
            ++d;
        }
        this.players[slot].groups = new byte[4][];
        this.players[slot].leftovers = new byte[2][];
        this.players[slot].chainCounts = new byte[3];
        if (slot == 0) {
            this.players[slot].score = this.game.score;
        } else {
            this.players[slot].score = 100;
        }
    }

    /**
     * Opens dialog targetStage with subState 2, and busy stays set until processAction calls
     * resetBusy. The dialog animation is created once and then reused. Stage 1 uses frame 0,
     * stages 2 to 4 share frame 2, stage 10 uses frame 4 and stage 11 frame 5; other stages set no
     * frame.
     */
    public final void showPrompt(byte targetStage) {
        this.busy = true;
        this.stage = targetStage;
        this.subPhase = 0;
        this.subState = 2;
        if (this.game.dialogAnim == null) {
            this.game.dialogAnim = new AnimState();
        }
        this.game.dialogAnim.assignSheet(CardData.sheets[77]);
        switch (targetStage) {
            case 1: {
                this.game.dialogAnim.setFrame(0);
                break;
            }
            case 2: 
            case 3: 
            case 4: {
                this.game.dialogAnim.setFrame(2);
                break;
            }
            case 10: {
                this.game.dialogAnim.setFrame(4);
                break;
            }
            case 11: {
                this.game.dialogAnim.setFrame(5);
                break;
            }
        }
    }

    /**
     * Chooses the dialog size from the message's pixel width in DrawUtil.font: text up to 90
     * pixels wide uses stage 10, and wider text uses stage 11.
     */
    public final void showMessage(String msg) {
        this.message = msg;
        if (DrawUtil.font.stringWidth(msg) <= 90) {
            this.showPrompt((byte)10);
        } else {
            this.showPrompt((byte)11);
        }
    }

    /**
     * Closes the prompt and restarts the current music track when music is enabled, a track is
     * selected (not -1) and nothing is playing.
     */
    private void resetBusy() {
        this.busy = false;
        this.subState = 0;
        if (BgmPlayer.enabled && BgmPlayer.current != -1 && !BgmPlayer.isPlaying()) {
            BgmPlayer.play(BgmPlayer.current);
        }
    }

    /**
     * Carries out the open prompt's choice, read from subPhase, then always closes the prompt
     * through resetBusy. Stage 1 with choice 0 passes seat 0's turn and starts the pause before
     * the next seat. Stage 2 with choice 0 spends one item 0 and gives seat 0 the turn. Stage 3
     * with choice 1 opens scene 4, and stage 4 with choice 0 shuts the MIDlet down.
     */
    public final void processAction() {
        switch (this.stage) {
            case 1: {
                if (this.subPhase != 0) break;
                this.passTurn((byte)0);
                this.startWait();
                break;
            }
            case 2: {
                if (this.subPhase != 0) break;
                this.currentPlayer = 0;
                this.game.pendingProp = 0;
                this.game.propCounts[0]--;
                // The count is clamped, so it never drops below 0.
                if (this.game.propCounts[0] < 0) {
                    this.game.propCounts[0] = 0;
                }
                if (this.game.propAnimA == null) {
                    this.game.propAnimA = new AnimState();
                }
                // The prop animation plays the sheet frame at pendingProp, which is 0 here.
                this.game.propAnimA.setSheet(CardData.sheets[72], this.game.pendingProp);
                break;
            }
            case 3: {
                if (this.subPhase != 1) break;
                this.game.openScene((byte)4);
                break;
            }
            case 4: {
                if (this.subPhase != 0) break;
                GameMidlet.instance.shutdown();
            }
        }
        this.resetBusy();
    }

    /**
     * For each card value in cards, marks the first position in seat 0's hand that holds that
     * value. All marks are cleared first, so null just unmarks the hand. marked must be at least
     * bufferLength long; dealCards and state 4 size it to the hand buffer.
     */
    public final void markMatching(byte[] cards) {
        for (int i = 0; i < this.players[0].bufferLength; ++i) {
            this.marked[i] = false;
        }
        if (cards != null) {
            for (int j = 0; j < cards.length; ++j) {
                for (int k = 0; k < this.players[0].bufferLength; ++k) {
                    if (cards[j] != this.players[0].buffer[k]) continue;
                    this.marked[k] = true;
                    break;
                }
            }
        }
    }

    /**
     * Handles seat 0's action in the current turn state. State 1 moves on to state 2, state 3
     * places seat 0's bid, state 5 plays the marked cards or offers to pass, and state 7 leaves
     * the round result.
     */
    public final void handleTurn() {
        switch (this.turnState) {
            case 1: {
                this.changeTurnState((byte)2);
                break;
            }
            case 3: {
                // The bid value is the cursor position. Once bidding is over, a round with no bid
                // deals again through state 1, and any bid seats the landlord through state 4.
                this.placeBid((byte)0, this.cursor);
                if (this.finished) {
                    if (this.bidLevel == 0) {
                        this.changeTurnState((byte)1);
                        break;
                    }
                    this.changeTurnState((byte)4);
                    break;
                }
                this.advanceTurn();
                break;
            }
            case 5: {
                if (this.currentPlayer != 0) break;
                boolean any = false;
                for (int i = 0; i < this.players[0].bufferLength; ++i) {
                    if (!this.marked[i]) continue;
                    any = true;
                }
                if (any) {
                    // Seat 0 plays only when no lock stands against it and it is not mid-speech.
                    // The selection must also classify as a legal kind (not 0) and beat the table;
                    // otherwise nothing happens and the marks stay.
                    if ((!this.locked || this.lockCount == 0) && !this.players[0].talking) {
                        int n = 0;
                        for (int i = 0; i < this.players[0].bufferLength; ++i) {
                            if (this.marked[i]) {
                                ++n;
                            }
                        }
                        // The marked cards are copied out in hand order, so classifyHand can sort
                        // and test the copy while buffer keeps its order.
                        byte[] selected = new byte[n];
                        int pos = 0;
                        for (int i = 0; i < this.players[0].bufferLength; ++i) {
                            if (this.marked[i]) {
                                selected[pos] = this.players[0].buffer[i];
                                ++pos;
                            }
                        }
                        byte mark = this.classifyHand(selected);
                        if (mark != 0 && this.canBeat(selected, mark)) {
                            this.playCards((byte)0, selected, mark);
                            // autoPick and cursor restart, so the next hint begins again from the
                            // lowest answer.
                            this.autoPick = 0;
                            this.cursor = 0;
                            this.markMatching(null);
                            this.startWait();
                        }
                    }
                    break;
                }
                // With nothing marked, the pass prompt opens only when another seat owns the
                // table. A free lead (lastPlayer -1), or a table seat 0 already owns, cannot be
                // passed.
                if (this.lastPlayer == 0 || this.lastPlayer == -1) break;
                this.showPrompt((byte)1);
                break;
            }
            case 7: {
                // Waits until game.effectActive is set before leaving the result screen.
                if (!this.game.effectActive) break;
                if (this.levelCleared) {
                    // After the last level, scene 23 is shown instead of the next level.
                    if (this.game.selectedLevel >= this.game.levelNames.length - 1) {
                        this.game.setScene((byte)23);
                        break;
                    }
                    this.game.levelCursor++;
                    // Clearing the highest unlocked level unlocks one more.
                    if (this.game.selectedLevel == this.game.maxLevel) {
                        this.game.maxLevel++;
                    }
                    this.game.openScene((byte)21);
                    break;
                }
                // Frame 0 of the result effect starts another round at state 0; any other frame
                // opens scene 4.
                if (this.game.finalEffect.frame == 0) {
                    this.changeTurnState((byte)0);
                    break;
                }
                this.game.openScene((byte)4);
            }
        }
    }

    /**
     * Lets the computer logic choose for seat 0, which in aiPlay only marks the chosen cards. It
     * then increments autoPick, so the next request offers a stronger group, and moves the cursor
     * to the first marked card. Outside the play state it does nothing.
     */
    public final void showHint() {
        if (this.turnState == 5) {
            this.aiPlay((byte)0);
            ++this.autoPick;
            for (int i = 0; i < this.players[0].bufferLength; ++i) {
                if (this.marked[i]) {
                    this.cursor = i;
                    return;
                }
            }
        }
    }

    /**
     * Enters turn state turn. Each call first clears the idle flags, input blocking and the canvas
     * pause, then does the new state's setup, and stores turnState last, so code run during that
     * setup still sees the previous state.
     */
    public final void changeTurnState(byte turn) {
        this.setPlayersIdle(false);
        this.inputBlocked = false;
        this.game.paused = false;
        switch (turn) {
            case 0: {
                this.setPlayersIdle(false);
                this.resetItems();
                this.animating = false;
                this.waiting = false;
                for (int i = 0; i < this.bottomCards.length; ++i) {
                    this.bottomCards[i] = 0;
                }
                for (int i = 0; i < this.playedCounts.length; ++i) {
                    this.playedCounts[i] = 0;
                }
                // bestRank 17 means no high card has been used up yet; playCards lowers it as high
                // ranks run out.
                this.bestRank = 17;
                this.lastPlayed = null;
                this.lastType = 0;
                this.lastPlayer = -1;
                this.targetPlayer = -1;
                this.bidLevel = 0;
                this.multiplier = 1;
                this.game.firstCounterDraw = true;
                this.cursor = 0;
                this.autoPick = 0;
                // The first round after newRound starts at a random seat. Later rounds start one
                // seat after the previous currentPlayer, and landlord returns to -1 until bidding
                // ends.
                if (this.landlord == -1) {
                    this.currentPlayer = (byte)DrawUtil.randomInt(this.playerCount);
                } else {
                    this.currentPlayer = this.nextSeat(this.currentPlayer);
                    this.landlord = -1;
                }
                this.locked = false;
                this.lockCount = 0;
                this.lockIndex = 0;
                for (int i = 0; i < this.playerCount; ++i) {
                    this.players[i].talking = false;
                    this.players[i].lineIndex = 0;
                    this.players[i].outcome = -1;
                    this.players[i].updateSprite();
                }
                this.chatTimer = -1;
                this.game.revealCount = -1;
                this.game.bombActive = false;
                this.game.effectActive = false;
                this.discards.removeAllElements();
                break;
            }
            case 1: {
                this.setPlayersIdle(false);
                // pendingDraws is set to the number of cards dealt out, 54 - 3 = 51, and lastIndex
                // restarts at 0 on the canvas.
                this.game.pendingDraws = this.deck.length - this.bottomCards.length;
                this.game.lastIndex = 0;
                this.dealCards();
                break;
            }
            case 2: 
            case 4: 
            case 6: {
                // Entering state 2 with at least one item 0 in stock opens prompt 2; accepting it
                // gives seat 0 the first turn.
                if (turn == 2 && this.game.propCounts[0] > 0) {
                    this.showPrompt((byte)2);
                }
                this.setPlayersIdle(true);
                // Each seat is recounted before analysis because analyzeHand reads counters.
                for (byte p = 0; p < this.playerCount; ++p) {
                    this.countRanks(p);
                    this.analyzeHand(p);
                }
                this.moveCount = 0;
                // States 2 and 6 stop here; state 4 goes on to seat the landlord.
                if (turn != 4) break;
                // pendingPlayer is the seat of the latest positive bid, which becomes the landlord
                // and plays first.
                byte landlord = this.pendingPlayer;
                this.redraw = false;
                this.pendingPlayer = -1;
                this.bidRemaining = 0;
                this.landlord = landlord;
                this.players[this.landlord].updateSprite();
                this.currentPlayer = landlord;
                // the landlord takes the three bottom cards
                byte[] full = new byte[this.players[landlord].buffer.length + this.bottomCards.length];
                System.arraycopy(this.players[landlord].buffer, 0, full, 0, this.players[landlord].buffer.length);
                for (int k = this.players[landlord].buffer.length; k < full.length; ++k) {
                    full[k] = this.bottomCards[k - this.players[landlord].buffer.length];
                }
                this.players[landlord].setCards(full);
                // Only the landlord's hand grew, so only its counters are rebuilt; the loop below
                // then re-analyzes every seat.
                this.countRanks(landlord);
                // The landlord's enemies are both other seats and its allies are null. Each other
                // seat has enemies = {landlord} and allies = both non-landlord seats, itself
                // included.
                for (byte p = 0; p < this.playerCount; ++p) {
                    this.analyzeHand(p);
                    this.players[p].enemies = null;
                    this.players[p].allies = null;
                    byte[] enemies;
                    if (p == this.landlord) {
                        int n = 0;
                        enemies = new byte[this.playerCount - 1];
                        for (byte q = 0; q < this.playerCount; ++q) {
                            if (q != this.landlord) {
                                enemies[n] = q;
                                ++n;
                            }
                        }
                    } else {
                        enemies = new byte[]{this.landlord};
                    }
                    this.players[p].enemies = enemies;
                    byte[] allies;
                    if (p != this.landlord) {
                        int n = 0;
                        allies = new byte[this.playerCount - 1];
                        for (byte q = 0; q < this.playerCount; ++q) {
                            if (q != this.landlord) {
                                allies[n] = q;
                                ++n;
                            }
                        }
                    } else {
                        allies = null;
                    }
                    this.players[p].allies = allies;
                }
                // If seat 0 is the landlord, marked is reallocated to fit the enlarged hand
                // buffer, because the array from dealCards was sized for the deal. A computer
                // landlord starts its pending step at once.
                if (landlord == 0) {
                    this.marked = null;
                    this.marked = new boolean[this.players[0].buffer.length];
                    this.cursor = 0;
                } else {
                    this.startPending();
                }
                this.players[landlord].playAnim((byte)1);
                break;
            }
            case 3: {
                this.setPlayersIdle(false);
                this.finished = false;
                // 4 is the value before any bid; placeBid lowers it to 4 - bidLevel.
                this.bidRemaining = 4;
                // A computer seat that opens the bidding starts its pending step here; seat 0 bids
                // through handleTurn.
                if (this.currentPlayer != 0) {
                    this.startPending();
                }
                break;
            }
            case 5: {
                this.setPlayersIdle(true);
                break;
            }
            case 7: {
                this.settleRound();
                this.setPlayersIdle(false);
                break;
            }
        }
        this.turnState = turn;
    }

    /**
     * Deals the whole deck. Cards are numbered 1 to 54, then in each of the 17 rounds every seat
     * gets one random card. Each draw moves the last remaining card into the drawn slot, so
     * undealt cards always fill deck[0 .. remaining-1]. After 51 draws, exactly the three undealt
     * cards sit at deck[0..2]. For example, drawing index 10 with 54 left copies deck[53] into
     * slot 10 and leaves 53 cards.
     */
    private void dealCards() {
        for (byte c = 1; c < this.deck.length + 1; ++c) {
            this.deck[c - 1] = c;
        }
        int remaining = this.deck.length;
        byte[][] dealt = new byte[this.playerCount][this.dealCount];
        for (int r = 0; r < this.dealCount; ++r) {
            for (int p = 0; p < this.playerCount; ++p) {
                int idx = DrawUtil.randomInt(remaining);
                dealt[p][r] = this.deck[idx];
                this.deck[idx] = this.deck[remaining - 1];
                --remaining;
            }
        }
        for (byte p = 0; p < this.playerCount; ++p) {
            this.players[p].setCards(dealt[p]);
        }
        // the cards left over after dealing form the bottom hand
        for (int k = 0; k < this.bottomCards.length; ++k) {
            this.bottomCards[k] = this.deck[k];
        }
        // Seat 0's marks are sized to its new hand buffer, and every card starts unmarked.
        this.marked = new boolean[this.players[0].buffer.length];
        // The bottom cards use sortCards mode 1, which skips the rank grouping that mode 2 adds.
        this.sortCards((byte)1, this.bottomCards, this.bottomCards.length);
    }

    private void placeBid(byte action, int talk) {
        this.players[action].talkCount = (byte)talk;
        if (talk > 0) {
            this.bidLevel = (byte)talk;
            this.pendingPlayer = action;
            this.bidRemaining = 4 - this.bidLevel;
        }
        if (talk == 3) {
            this.finished = true;
        }
        if (!this.finished && this.moveCount == this.playerCount - 1) {
            this.finished = true;
        }
        ++this.moveCount;
        this.redraw = true;
        if (action != 0) {
            this.players[this.currentPlayer].speak(0);
        }
    }

    /**
     * Starts the pause after seat 0 plays or passes: the canvas is paused, and tickWait counts up
     * from 0.
     */
    private void startWait() {
        this.game.paused = true;
        this.animating = true;
        this.waitTimer = 0;
    }

    /**
     * Counts one tick of that pause. The count is compared before it is incremented, so values 0
     * to 10 keep waiting and advanceTurn runs on the twelfth tick, after targetPlayer is cleared.
     */
    public final void tickWait() {
        if (this.animating && this.waitTimer++ > 10) {
            this.animating = false;
            this.targetPlayer = -1;
            this.advanceTurn();
        }
    }

    /**
     * Moves the turn to the next seat and remembers the previous one in prevPlayer. Outside states
     * 2, 4 and 6, a turn that comes back to lastPlayer means every other seat passed, so the table
     * is cleared and that seat leads freely. A computer seat then pauses the canvas and starts its
     * pending step; seat 0 unpauses it, starts the chat timer at 0 and restarts hint cycling. In
     * bidding, redraw is switched off after the move.
     */
    public final void advanceTurn() {
        this.prevPlayer = this.currentPlayer;
        this.currentPlayer = this.nextSeat(this.currentPlayer);
        if (this.turnState != 2 && this.turnState != 4 && this.turnState != 6) {
            if (this.currentPlayer == this.lastPlayer) {
                this.setLastPlay(null);
            }
            if (this.currentPlayer != 0) {
                this.game.paused = true;
                this.chatTimer = -1;
                this.startPending();
            } else {
                this.game.paused = false;
                this.chatTimer = 0;
                this.autoPick = 0;
            }
        }
        if (this.turnState == 3) {
            this.redraw = false;
        }
    }

    /**
     * Starts a computer seat's step: waiting lets tickPending count, and pendingAnim lets
     * runAiTurn act once before it clears the flag.
     */
    private void startPending() {
        this.waiting = true;
        this.pendingAnim = true;
        this.animTimer = 0;
    }

    /**
     * Ends a computer seat's pending step and passes the turn on. When seat 0 is current there is
     * no advance here, because seat 0's turn moves on through startWait and tickWait.
     */
    private void cancelPending() {
        this.waiting = false;
        this.targetPlayer = -1;
        if (this.currentPlayer != 0) {
            this.advanceTurn();
        }
    }

    /**
     * Counts the ticks of a computer seat's step, with the same twelve-tick delay as tickWait. In
     * bidding, once placeBid has ended it, no bid (bidLevel 0) deals again through state 1 and any
     * bid seats the landlord through state 4. In every other case the turn moves on.
     */
    public final void tickPending() {
        if (this.waiting && this.animTimer++ > 10) {
            if (this.turnState == 3) {
                if (this.finished) {
                    if (this.bidLevel == 0) {
                        this.changeTurnState((byte)1);
                    } else {
                        this.changeTurnState((byte)4);
                    }
                } else {
                    this.cancelPending();
                }
            } else {
                this.cancelPending();
            }
        }
    }

    /**
     * Returns the seat after seat: 0 goes to 1, 1 to 2 and 2 back to 0 in mode 1. In other modes
     * seat 1 is followed by 3 and 3 by 2, and any other input returns 0.
     */
    public final byte nextSeat(int seat) {
        int result = 0;
        switch (seat) {
            case 0: {
                result = 1;
                break;
            }
            case 1: 
                if (this.mode != 1) {
                    result = 3;
                    break;
                }
                // fall through
            case 3: {
                result = 2;
                break;
            }
            case 2: {
                result = 0;
            }
        }
        return (byte)result;
    }

    /**
     * True when what is in who's allies list. The landlord's list is null, and no other list
     * includes the landlord, so the landlord is never an ally; each other seat counts itself as an
     * ally.
     */
    private boolean isAlly(byte who, byte what) {
        if (this.players[who].allies != null) {
            for (int k = 0; k < this.players[who].allies.length; ++k) {
                if (what != this.players[who].allies[k]) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True when any ally of who, possibly who itself, holds fewer than minCount cards.
     */
    private boolean allyHasFewer(byte who, int minCount) {
        if (this.players[who].allies != null) {
            for (int k = 0; k < this.players[who].allies.length; ++k) {
                if (this.players[this.players[who].allies[k]].bufferLength >= minCount) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True when what is on the other side from who: for the landlord that is both other seats, and
     * for the others it is the landlord.
     */
    private boolean isEnemy(byte who, byte what) {
        if (this.players[who].enemies != null) {
            for (int k = 0; k < this.players[who].enemies.length; ++k) {
                if (what != this.players[who].enemies[k]) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True when any seat on the other side from who holds fewer than minCount cards.
     */
    private boolean enemyHasFewer(byte who, int minCount) {
        if (this.players[who].enemies != null) {
            for (int k = 0; k < this.players[who].enemies.length; ++k) {
                if (this.players[this.players[who].enemies[k]].bufferLength >= minCount) continue;
                return true;
            }
        }
        return false;
    }

    private void passTurn(byte sources) {
        this.targetPlayer = sources;
        this.players[sources].seenType = this.lastType;
        this.players[sources].seenStrength = this.lastStrength;
        if (this.players[sources].talking) {
            if (this.players[sources].lineIndex < 1) {
                this.players[sources].lineIndex += 2;
                return;
            }
            this.players[sources].talking = false;
            return;
        }
        if (this.locked) {
            if (this.lockIndex < this.playerCount - 2) {
                ++this.lockIndex;
                return;
            }
            this.lockIndex = 0;
            this.lockCount = 0;
            this.locked = false;
        }
        if (this.targetPlayer != 0) {
            this.players[this.targetPlayer].speak(3);
        }
    }

    /**
     * Puts cards from seat who on the table as kind. The cards become the last play, leave who's
     * hand and counters, and are tallied into playedCounts, bestRank and discards. A kind 13 or 14
     * play starts the roll animation, and raises the multiplier when it qualifies. A hand that
     * empties ends the round through state 6 and sets every seat's outcome.
     */
    private void playCards(byte who, byte[] cards, byte kind) {
        byte prevOwner = this.lastPlayer;
        if (this.lastPlayer != -1 && !this.isAlly(who, this.lastPlayer)) {
            this.evaluateStrength(this.lastPlayed, this.lastType);
        }
        this.lastPlayer = who;
        // lastType is set before setLastPlay because setLastPlay passes it to evaluateStrength to
        // rank the new play.
        this.lastType = kind;
        this.setLastPlay(cards);
        this.players[who].removeCards(cards);
        // Playing resets what this seat is known to have passed on to type 0 and strength 17.
        this.players[who].seenType = 0;
        this.players[who].seenStrength = 17;
        for (int i = 0; i < cards.length; ++i) {
            // A counter is lowered only while it is positive, so counters never go below 0.
            if (this.players[who].counters[this.rankOf(cards[i]) - 3] > 0) {
                this.players[who].counters[this.rankOf(cards[i]) - 3]--;
            }
        }
        this.players[who].speak(2);
        if (this.lastType == 13 || this.lastType == 14) {
            this.players[who].speakCount++;
            if (this.lastType == 14 || this.lastType == 13 && (this.mode == 1 || cards.length >= 6)) {
                this.players[who].speak(6);
                ++this.multiplier;
            } else {
                this.players[who].speak(4);
            }
        }
        // Seat 0 keeps its chosen sortOrder and computer seats use mode 1; the hand is re-analyzed
        // because its groups and chains have changed.
        if (this.players[who].bufferLength > 0) {
            byte order = who == 0 ? this.sortOrder : 1;
            this.sortHand(who, order);
            this.analyzeHand(who);
            this.players[who].playAnim((byte)2);
        } else {
            this.changeTurnState((byte)6);
            // Outcome 0 means a score gain in settleRound: when the landlord empties its hand it
            // wins alone, otherwise the two other seats win together.
            if (who == this.landlord) {
                int i = 0;
                while (i < this.playerCount) {
                    if (i != this.landlord) {
                        this.players[i].outcome = 1;
                        this.players[i].speak(4);
                    } else {
                        this.players[i].outcome = 0;
                        this.players[i].speak(5);
                    }
                    ++i;
                }
            } else {
                int i = 0;
                while (i < this.playerCount) {
                    if (i != this.landlord) {
                        this.players[i].outcome = 0;
                        this.players[i].speak(5);
                    } else {
                        this.players[i].outcome = 1;
                        this.players[i].speak(4);
                    }
                    ++i;
                }
            }
            this.players[who].speak(5);
        }
        for (int i = 0; i < cards.length; ++i) {
            this.playedCounts[this.rankOf(cards[i]) - 3]++;
        }
        // bestRank stays 17 until a rank-17 card is played, then 16 until a rank-16 card is
        // played. After both, it is the highest rank from 15 down with fewer than four cards
        // played. For example, once both of those cards and all four rank-15 cards are out,
        // bestRank is 14.
        if (this.playedCounts[this.playedCounts.length - 1] == 1) {
            if (this.playedCounts[this.playedCounts.length - 2] == 1) {
                for (int i = this.playedCounts.length - 3; i >= 0; --i) {
                    if (this.playedCounts[i] == 4) continue;
                    this.bestRank = (byte)(i + 3);
                    break;
                }
            } else {
                this.bestRank = 16;
            }
        } else {
            this.bestRank = 17;
        }
        if (this.lastType == 14 || this.lastType == 13) {
            this.bombPlayed = true;
            if (this.game.rollAnim == null) {
                this.game.rollAnim = new AnimState();
            } else {
                this.game.rollAnim.resetPosition();
            }
            this.game.rollAnim.setSheet(CardData.sheets[77], 0);
            // The seat whose play was just topped by the kind 13 or 14 play gets animation 3.
            if (prevOwner != -1) {
                this.players[prevOwner].playAnim((byte)3);
            }
        }
        // Cards are boxed as Byte because Vector stores only objects.
        for (int i = 0; i < cards.length; ++i) {
            this.discards.addElement(new Byte(cards[i]));
        }
    }

    /**
     * Stores a copy of cards as the table play, so later changes to the caller's array do not
     * reach it. lastStrength is computed from lastType before sortCards mode 2 reorders the copy.
     * null clears the table to lastPlayer -1, type 0 and strength 0, which later checks read as a
     * free lead.
     */
    private void setLastPlay(byte[] cards) {
        this.lastPlayed = null;
        if (cards != null) {
            this.lastPlayed = new byte[cards.length];
            System.arraycopy(cards, 0, this.lastPlayed, 0, cards.length);
            this.lastStrength = this.evaluateStrength(this.lastPlayed, this.lastType);
            this.sortCards((byte)2, this.lastPlayed, this.lastPlayed.length);
        } else {
            this.lastPlayer = -1;
            this.lastType = 0;
            this.lastStrength = 0;
        }
    }

    /**
     * Returns the rank that decides a play of kind. For most kinds this is the highest card's
     * rank; for kinds 4, 5, 9 and 10 it is the rank of the first three-of-a-rank, and for kinds 11
     * and 12 the rank of the first four-of-a-rank. cards is sorted in place first, so equal ranks
     * sit together. For example, a kind 4 play sorted to ranks 12, 5, 5, 5 matches at index 1 and
     * returns 5.
     */
    private byte evaluateStrength(byte[] cards, byte kind) {
        byte result = 0;
        this.sortCards((byte)1, cards, cards.length);
        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 6 || kind == 7 || kind == 8 || kind == 13) {
            result = 0;
        } else if (kind == 4 || kind == 5 || kind == 9 || kind == 10) {
            for (int i = 0; i < cards.length - 2; ++i) {
                if (this.rankOf(cards[i]) != this.rankOf(cards[i + 2])) continue;
                result = (byte)i;
                break;
            }
        } else if (kind == 11 || kind == 12) {
            for (int i = 0; i < cards.length - 3; ++i) {
                if (this.rankOf(cards[i]) != this.rankOf(cards[i + 3])) continue;
                result = (byte)i;
                break;
            }
        }
        result = this.rankOf(cards[result]);
        return result;
    }

    /**
     * Decides whether cards of kind may go on the current table. Nothing beats kind 14. A free
     * table (lastType 0) takes anything, kind 13 beats any other kind, and kind 14 beats
     * everything. Kind 13 over kind 13 needs more cards, or as many cards and a higher strength;
     * every other kind must match the table's kind and card count and have a higher strength. For
     * example, a five-card kind 6 run topped by 10 beats one topped by 9, but not a six-card run.
     */
    private boolean canBeat(byte[] cards, byte kind) {
        if (this.lastType == 14) {
            return false;
        }
        if (this.lastType == 0 || kind == 13 && this.lastType != 13 || kind == 14) {
            return true;
        }
        if (kind == this.lastType && this.lastType == 13 && (cards.length > this.lastPlayed.length || cards.length == this.lastPlayed.length && this.evaluateStrength(cards, kind) > this.lastStrength)) {
            return true;
        }
        if (kind == this.lastType && this.lastType != 13 && cards.length == this.lastPlayed.length && this.evaluateStrength(cards, kind) > this.lastStrength) {
            return true;
        }
        return false;
    }

    /**
     * Scores the finished round and loads the result animations. Each seat's change is multiplier
     * × bidLevel × the item factor in bomb, and the landlord's change is also multiplied by factor
     * (2 in mode 1, else 3). Winners (outcome 0) gain it; losers lose it and are floored at 0. For
     * example, with multiplier 2, bid 3, no item and mode 1, a winning landlord gains 2×3×1×2 = 12
     * and each other seat loses 6.
     */
    private void settleRound() {
        this.inputBlocked = true;
        this.game.bombActive = false;
        this.game.effectActive = false;
        if (this.game.bombEffect == null) {
            this.game.bombEffect = new AnimState();
        }
        this.game.bombEffect.setSheet(CardData.sheets[this.players[0].outcome == 0 ? 69 : 73], 0);
        if (this.game.finalEffect == null) {
            this.game.finalEffect = new AnimState();
        }
        // Only the first item found in the order 8, 3, 6, 2 counts: item 8 makes the round worth
        // 0, item 3 doubles it, item 6 multiplies it by 10 and item 2 by 5. With none of them the
        // factor is 1.
        int bomb = 1;
        if (this.game.ownedFlags[8] > 0) {
            bomb = 0;
        } else if (this.game.ownedFlags[3] > 0) {
            bomb = 2;
        } else if (this.game.ownedFlags[6] > 0) {
            bomb = 10;
        } else if (this.game.ownedFlags[2] > 0) {
            bomb = 5;
        }
        if (this.game.springEffect == null) {
            this.game.springEffect = new AnimState();
        }
        this.game.springEffect.setSheet(CardData.sheets[71], 0);
        int factor = this.mode == 1 ? 2 : 3;
        for (int i2 = 0; i2 < this.playerCount; ++i2) {
            this.players[i2].idle = false;
            // scoreChange holds only this round's change.
            this.players[i2].scoreChange = 0;
            if (this.players[i2].outcome == 0) {
                if (i2 == this.landlord) {
                    this.players[i2].scoreChange += this.multiplier * this.bidLevel * bomb * factor;
                    this.players[i2].score += this.multiplier * this.bidLevel * bomb * factor;
                    continue;
                }
                this.players[i2].scoreChange += this.multiplier * this.bidLevel * bomb;
                this.players[i2].score += this.multiplier * this.bidLevel * bomb;
                continue;
            }
            if (i2 == this.landlord) {
                this.players[i2].scoreChange -= this.multiplier * this.bidLevel * bomb * factor;
                this.players[i2].score -= this.multiplier * this.bidLevel * bomb * factor;
            } else {
                this.players[i2].scoreChange -= this.multiplier * this.bidLevel * bomb;
                this.players[i2].score -= this.multiplier * this.bidLevel * bomb;
            }
            if (this.players[i2].score >= 0) continue;
            this.players[i2].score = 0;
        }
        this.game.finalEffect.setSheet(CardData.sheets[68], 0);
        // Seat 0's new score is kept on the canvas, where setupPlayer reads it next round.
        this.game.score = this.players[0].score;
        this.game.delayCounter = 0;
        int i = 1;
        while (i < this.playerCount) {
            // Any other seat reaching 0 sets levelCleared, which handleTurn's state 7 uses to move
            // to the next level.
            if (this.players[i].score <= 0) {
                this.levelCleared = true;
                if (this.game.trickAnim == null) {
                    this.game.trickAnim = new AnimState();
                }
                this.game.trickAnim.setSheet(CardData.sheets[74], 0);
                return;
            }
            ++i;
        }
    }

    /**
     * Sorts cards[0..length) with DrawUtil.sortBytesDescending, and mode 1 stops there. Mode 2
     * then rebuilds the order so groups of equal rank come first, widest first: from 4 cards in
     * mode 1 or 8 otherwise, down to pairs. The unmatched cards follow in their sorted order. For
     * example, in mode 1 the ranks 13, 9, 9, 9, 4 become 9, 9, 9, 13, 4.
     */
    private void sortCards(byte sortMode, byte[] cards, int length) {
        DrawUtil.sortBytesDescending(cards, 0, length);
        if (sortMode == 2) {
            // move same-rank groups to the front, largest groups first
            byte[] tmp = new byte[length];
            byte[] order = new byte[length];
            int n = 0;
            int i = this.mode == 1 ? 4 : 8;
            --i;
            for (; i > 0; --i) {
                for (int j2 = 0; j2 < length - i; ++j2) {
                    // A group is found where the card i places ahead has the same rank, which
                    // needs equal ranks to be adjacent. order marks cards already taken, so a
                    // smaller width does not take them again.
                    if (order[j2] != 0 || this.rankOf(cards[j2]) != this.rankOf(cards[j2 + i])) continue;
                    for (int k2 = 0; k2 < i + 1; ++k2) {
                        tmp[n] = cards[k2 + j2];
                        order[k2 + j2] = 1;
                        ++n;
                    }
                }
            }
            for (int j2 = 0; j2 < length; ++j2) {
                if (order[j2] != 0) continue;
                tmp[n] = cards[j2];
                ++n;
            }
            for (int j2 = 0; j2 < length; ++j2) {
                cards[j2] = tmp[j2];
            }
        }
    }

    /**
     * Only the live part of the seat's buffer, up to bufferLength, is sorted.
     */
    private void sortHand(int who, byte sortMode) {
        this.sortCards(sortMode, this.players[who].buffer, this.players[who].bufferLength);
    }

    /**
     * Switches seat 0's hand between sortCards modes 1 and 2 (a starting value of 0 becomes 1)
     * while keeping the same cards marked. Marked positions are turned into card values before the
     * sort and marked again by value afterwards, because the sort moves cards.
     */
    public final void toggleSortOrder() {
        int i;
        this.sortOrder = this.sortOrder == 1 ? (byte)2 : 1;
        int n = 0;
        for (i = 0; i < this.players[0].bufferLength; ++i) {
            if (!this.marked[i]) continue;
            ++n;
        }
        byte[] temp = new byte[n];
        int j = 0;
        for (i = 0; i < this.players[0].bufferLength; ++i) {
            if (!this.marked[i]) continue;
            temp[j] = this.players[0].buffer[i];
            ++j;
        }
        this.sortHand(0, this.sortOrder);
        this.markMatching(temp);
    }

    /**
     * Maps a card number to its rank. Below tileLimit, each run of groupSize numbers shares a
     * rank: 1 to 4 give 3, 5 to 8 give 4, and so on up to 49 to 52, which give 15. Multiples of
     * groupSize use the lower formula, so each run ends on them. From tileLimit up, mode 1 gives
     * 16 for tileLimit itself and 17 above it; other modes give 16 to the first two numbers and 17
     * from tileLimit + 2 on.
     */
    private byte rankOf(int cardIndex) {
        byte rank;
        if (cardIndex < tileLimit) {
            rank = (byte)(cardIndex % groupSize == 0 ? cardIndex / groupSize + 2 : cardIndex / groupSize + 3);
        } else if (this.mode == 1) {
            rank = (byte)(cardIndex == tileLimit ? 16 : 17);
        } else {
            boolean second = cardIndex >= tileLimit + 2;
            rank = (byte)(second ? 17 : 16);
        }
        return rank;
    }

    /**
     * Returns the nth card (counting from 0) of the given rank in the seat's hand, in buffer
     * order, or 0 when there are fewer than nth + 1 such cards.
     */
    private byte findGroup(byte who, int rank, int nth) {
        byte res = 0;
        int found = 0;
        for (int i = 0; i < this.players[who].bufferLength; ++i) {
            if (this.rankOf(this.players[who].buffer[i]) != rank) continue;
            if (found == nth) {
                return this.players[who].buffer[i];
            }
            ++found;
        }
        return res;
    }

    /**
     * Tests whether cards, already sorted by classifyHand, form a run of width kind - 5 (1, 2 or 3
     * cards per rank) that falls one rank per block. The top rank must be 14 or lower, and at
     * least five cards are needed. Each step compares the first and last card of a block with
     * those of the next block. For example, kind 7 with ranks 8, 8, 7, 7, 6, 6 checks indexes 0
     * against 2 and 1 against 3, then 2 against 4 and 3 against 5.
     */
    private boolean isStraight(byte[] cards, byte kind) {
        boolean result = true;
        if (this.rankOf(cards[0]) <= 14 && cards.length >= 5) {
            int step = kind - 5;
            for (int i = 0; i < cards.length - step; i += step) {
                if (this.rankOf(cards[i]) == this.rankOf(cards[i + step]) + 1 && this.rankOf(cards[i + (step - 1)]) == this.rankOf(cards[i + step + (step - 1)]) + 1) continue;
                result = false;
                break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Finds the first index whose rank repeats two places on, which is the first three-of-a-rank
     * in the sorted cards, and checks that groups triples follow with ranks falling by one every
     * three cards. That first triple must be rank 14 or lower. For example, ranks 13, 9, 9, 9, 8,
     * 8, 8, 4 with groups 2 find base 1 and compare rank 9 with rank 8 at index 4.
     */
    private boolean isRunOfThrees(byte[] cards, int groups) {
        int pos;
        int i;
        boolean ok = true;
        int base = -1;
        for (i = 0; i < cards.length - 2; ++i) {
            if (this.rankOf(cards[i]) != this.rankOf(cards[i + 2])) continue;
            base = i;
            break;
        }
        if (base == -1 || this.rankOf(cards[base]) > 14) {
            return false;
        }
        for (i = 0; i < groups - 1; ++i) {
            pos = base + i * 3;
            if (this.rankOf(cards[pos]) == this.rankOf(cards[pos + 3]) + 1) continue;
            ok = false;
            break;
        }
        return ok;
    }

    /**
     * Returns the kind of a set of cards, or 0 when it is no legal play; null gives 0. The cards
     * are sorted in place, count gets the size of each run of equal ranks, largest first, and the
     * switch on card count picks the kind from those sizes. Kinds: 1 single, 2 pair, 3 triple, 4
     * triple plus one card, 5 triple plus pair, 6 to 8 runs of singles, pairs or triples, 9 and 10
     * triple runs with one card or one pair per triple, 11 and 12 four of a rank plus two cards or
     * two pairs, 13 one rank from four cards up, 14 the top numbers from tileLimit.
     */
    private byte classifyHand(byte[] cards) {
        if (cards == null) {
            return 0;
        }
        this.sortCards((byte)1, cards, cards.length);
        int groups = 1;
        int run = 1;
        int pos = 0;
        for (int i = 0; i < cards.length - 1; ++i) {
            if (this.rankOf(cards[i]) == this.rankOf(cards[i + 1])) continue;
            ++groups;
        }
        // For example, ranks 9, 9, 9, 4 give groups 2 and count {3, 1}.
        int[] count = new int[groups];
        for (int i = 0; i < cards.length - 1; ++i) {
            if (this.rankOf(cards[i]) == this.rankOf(cards[i + 1])) {
                ++run;
                continue;
            }
            count[pos] = run;
            run = 1;
            ++pos;
        }
        count[pos] = run;
        DrawUtil.sortDescending(count);
        byte kind = 0;
        switch (cards.length) {
            case 1: {
                kind = 1;
                break;
            }
            case 2: {
                if (count.length == 1) {
                    kind = 2;
                    break;
                }
                // Two cards are kind 14 only as tileLimit + 1 followed by tileLimit, so this
                // relies on the sort putting the higher number first.
                if (cards[0] != tileLimit + 1 || cards[1] != tileLimit) break;
                kind = 14;
                break;
            }
            case 3: {
                if (count.length == 1) {
                    kind = 3;
                    break;
                }
                break;
            }
            case 4: {
                if (count.length == 1) {
                    kind = 13;
                    break;
                }
                if (count.length == 2) {
                    if (count[0] == 3) {
                        kind = 4;
                        break;
                    }
                    // Four numbers from tileLimit + 3 down to tileLimit also make kind 14.
                    if (cards[0] != tileLimit + 3 || cards[1] != tileLimit + 2 || cards[2] != tileLimit + 1 || cards[3] != tileLimit) break;
                    kind = 14;
                    break;
                }
                break;
            }
            case 5: {
                if (count.length == 1) {
                    kind = 13;
                    break;
                }
                if (count.length == 2) {
                    if (count[0] == 3) {
                        kind = 5;
                        break;
                    }
                    break;
                }
                // Five different ranks can only be a single run; isStraight checks that they are
                // consecutive and top out at 14 or lower.
                if (count.length != 5) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 6: {
                if (count.length == 1) {
                    kind = 13;
                    break;
                }
                // Six cards in two ranks are a triple run if the ranks are consecutive, otherwise
                // four plus a pair as kind 11.
                if (count.length == 2) {
                    if (this.isStraight(cards, (byte)8)) {
                        kind = 8;
                        break;
                    }
                    if (count[0] != 4) break;
                    kind = 11;
                    break;
                }
                if (count.length == 3) {
                    if (this.isStraight(cards, (byte)7)) {
                        kind = 7;
                        break;
                    }
                    if (count[0] != 4) break;
                    kind = 11;
                    break;
                }
                if (count.length != 6) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 7: {
                if (count.length == 1) {
                    kind = 13;
                    break;
                }
                if (count.length != cards.length) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 8: {
                if (count.length == 1) {
                    kind = 13;
                    break;
                }
                if (count.length == 3) {
                    if (count[0] == 4 && count[1] == 2) {
                        kind = 12;
                        break;
                    }
                    if (count[0] != 3) break;
                    if (!this.isRunOfThrees(cards, 2)) break;
                    kind = 9;
                    break;
                }
                if (count.length == 4) {
                    if (this.isStraight(cards, (byte)7)) {
                        kind = 7;
                        break;
                    }
                    if (count[0] != 3 || count[1] != 3) break;
                    if (!this.isRunOfThrees(cards, 2)) break;
                    kind = 9;
                    break;
                }
                if (count.length != 8) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 9: {
                if (count.length == 3) {
                    if (this.isStraight(cards, (byte)8)) {
                        kind = 8;
                        break;
                    }
                    break;
                }
                if (count.length != 9) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 10: {
                if (count.length == 4) {
                    if (count[0] != 3 || count[1] != 3 || count[2] != 2) break;
                    if (!this.isRunOfThrees(cards, 2)) break;
                    kind = 10;
                    break;
                }
                if (count.length == 5) {
                    if (this.isStraight(cards, (byte)7)) {
                        kind = 7;
                        break;
                    }
                    break;
                }
                if (count.length != 10) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 11: {
                if (count.length != cards.length) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 12: {
                if (count.length == 4) {
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3) {
                        if (this.isStraight(cards, (byte)8)) {
                            kind = 8;
                            break;
                        }
                        if (!this.isRunOfThrees(cards, 3)) break;
                        kind = 9;
                        break;
                    }
                    break;
                }
                if (count.length == 5) {
                    if (count[0] != 3 || count[1] != 3 || count[2] != 3) break;
                    if (!this.isRunOfThrees(cards, 3)) break;
                    kind = 9;
                    break;
                }
                if (count.length == 6) {
                    if (this.isStraight(cards, (byte)7)) {
                        kind = 7;
                        break;
                    }
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3) {
                        if (!this.isRunOfThrees(cards, 3)) break;
                        kind = 9;
                        break;
                    }
                    break;
                }
                if (count.length != 12) break;
                if (!this.isStraight(cards, (byte)6)) break;
                kind = 6;
                break;
            }
            case 14: {
                if (count.length != 7) break;
                if (!this.isStraight(cards, (byte)7)) break;
                kind = 7;
                break;
            }
            case 15: {
                if (count.length == 5) {
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3) {
                        if (!this.isStraight(cards, (byte)8)) break;
                        kind = 8;
                        break;
                    }
                    break;
                }
                if (count.length != 6) break;
                if (count[0] != 3 || count[1] != 3 || count[2] != 3 || count[3] != 2) break;
                if (!this.isRunOfThrees(cards, 3)) break;
                kind = 10;
                break;
            }
            case 16: {
                if (count.length == 6) {
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3) {
                        if (!this.isRunOfThrees(cards, 4)) break;
                        kind = 9;
                        break;
                    }
                    break;
                }
                if (count.length != 8) break;
                if (this.isStraight(cards, (byte)7)) {
                    kind = 7;
                    break;
                }
                if (count[0] != 3 || count[1] != 3 || count[2] != 3 || count[3] != 3 || count[4] != 1) break;
                if (!this.isRunOfThrees(cards, 4)) break;
                kind = 9;
                break;
            }
            case 18: {
                if (count.length == 6) {
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3 && count[4] == 3) {
                        if (!this.isStraight(cards, (byte)8)) break;
                        kind = 8;
                        break;
                    }
                    break;
                }
                if (count.length != 9) break;
                if (!this.isStraight(cards, (byte)7)) break;
                kind = 7;
                break;
            }
            default: {
                if (cards.length != 20) break;
                if (count.length != 7 && count.length != 9) {
                    if (count.length == 8) {
                        if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3 && count[4] == 2) {
                            if (!this.isRunOfThrees(cards, 4)) break;
                            kind = 10;
                            break;
                        }
                        if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3 && count[4] == 3) {
                            if (!this.isRunOfThrees(cards, 5)) break;
                            kind = 9;
                            break;
                        }
                        break;
                    }
                    if (count.length != 10) break;
                    if (this.isStraight(cards, (byte)7)) {
                        kind = 7;
                        break;
                    }
                    if (count[0] == 3 && count[1] == 3 && count[2] == 3 && count[3] == 3 && count[4] == 3) {
                        if (!this.isRunOfThrees(cards, 5)) break;
                        kind = 9;
                        break;
                    }
                    break;
                }
                if (count[0] != 3 || count[1] != 3 || count[2] != 3 || count[3] != 3 || count[4] != 3) break;
                if (!this.isRunOfThrees(cards, 5)) break;
                kind = 9;
            }
        }
        // Mode 2 has no kinds 4, 9, 11 or 12, so they are reported as 0, not a legal play.
        if (this.mode == 2) {
            switch (kind) {
                case 4: 
                case 9: 
                case 11: 
                case 12: {
                    kind = 0;
                    break;
                }
            }
        }
        return kind;
    }

    /**
     * Makes the current computer seat's one decision for a pending step, then clears pendingAnim
     * so later calls in that step do nothing. A bid follows handScore: 5 or 6 bids 1, 7 or 8 bids
     * 2, 9 or more bids 3, and lower passes. A bid equal to bidLevel is raised by one if below 3,
     * and a lower one becomes a pass. For example, handScore 7 against bidLevel 2 bids 3, and
     * handScore 5 against 2 passes.
     */
    public final void runAiTurn() {
        if (this.pendingAnim) {
            switch (this.turnState) {
                case 3: {
                    byte who = this.currentPlayer;
                    byte score = this.players[who].handScore;
                    int bid = 0;
                    if (score > 4 && score < 7) {
                        bid = 1;
                    } else if (score > 6 && score < 9) {
                        bid = 2;
                    } else if (score > 8) {
                        bid = 3;
                    }
                    if (bid != 0) {
                        if (bid == this.bidLevel && bid < 3) {
                            bid = this.bidLevel + 1;
                        } else if (bid < this.bidLevel) {
                            bid = 0;
                        }
                    }
                    this.placeBid(who, bid);
                    break;
                }
                case 5: {
                    this.aiPlay(this.currentPlayer);
                    break;
                }
            }
            this.pendingAnim = false;
        }
    }

    /**
     * Decides whether computer seat who should try to answer the table, and sets mustPlay when it
     * should spend even strong cards. On a free lead it always plays, and is forced when
     * turnsNeeded is below 3; a seat one play from going out is always forced. The later checks
     * weigh who owns the table, whether either side is nearly out (fewer than minRun cards) and
     * how strong the play is, and return false to leave an ally's play or a strong play alone.
     */
    private boolean shouldCompete(byte who) {
        Villager player = this.players[who];
        if (this.lastPlayer == -1) {
            if (player.turnsNeeded < 3) {
                player.mustPlay = true;
            }
            return true;
        }
        if (player.turnsNeeded == 1) {
            player.mustPlay = true;
            return true;
        }
        // allies lists the other seats on the landlord's opposing side (own seat included); enemies
        // lists opposing seats. Pass on a strong play by an ally while no enemy is below minRun
        // cards.
        if (this.isAlly(who, this.lastPlayer) && !this.enemyHasFewer(who, this.minRun) && (this.lastType > 5 || (this.lastType == 5 || this.lastType == 4) && this.lastStrength > 9 || this.players[this.lastPlayer].bufferLength < this.minRun)) {
            return false;
        }
        // The landlord led and the next seat is an ally. It already passed on a weaker play of
        // this kind, so this seat passes and leaves the play to it.
        if (this.lastPlayer == this.landlord && this.isAlly(who, this.nextSeat(who)) && this.allyHasFewer(who, this.minRun) && this.players[this.lastPlayer].bufferLength >= this.minRun && this.lastStrength < 13 && this.players[this.nextSeat(who)].seenType == this.lastType && this.players[this.nextSeat(who)].seenStrength < this.lastStrength) {
            return false;
        }
        // An enemy's play must be answered while any enemy is nearly out.
        if (this.isEnemy(who, this.lastPlayer) && this.enemyHasFewer(who, this.minRun)) {
            player.mustPlay = true;
            return true;
        }
        // A seat close to going out (turnsNeeded below 3) answers any enemy, or an ally when no
        // ally is nearly out.
        if (player.turnsNeeded < 3 && (this.isEnemy(who, this.lastPlayer) || !this.allyHasFewer(who, this.minRun))) {
            player.mustPlay = true;
            return true;
        }
        // An ally's play may be topped when the next seat is an enemy that is nearly out, as long
        // as the play is below 13 and, for a single, this seat's top rank is not 17.
        if (this.isAlly(who, this.lastPlayer) && this.isEnemy(who, this.nextSeat(who)) && this.players[this.nextSeat(who)].bufferLength < this.minRun && this.isAlly(who, this.lastPlayer) && this.lastStrength < 13 && (this.lastType != 1 || this.lastType == 1 && player.topRank != 17)) {
            player.mustPlay = true;
            return true;
        }
        // An ally's play is left alone when the seat before it was the landlord and that ally is
        // nearly out or played above 9.
        if (this.isAlly(who, this.lastPlayer) && this.prevPlayer == this.landlord && (this.players[this.lastPlayer].bufferLength < this.minRun || this.lastStrength > 9)) {
            return false;
        }
        // Past those checks, an ally's play of 13 or more is left alone unless this seat is close
        // to going out.
        if (!this.isEnemy(who, this.lastPlayer)) {
            if (player.turnsNeeded < 3) {
                player.mustPlay = true;
            } else if (this.lastStrength >= 13) {
                return false;
            }
        }
        return true;
    }

    private void countRanks(byte who) {
        for (int i = 0; i < this.players[who].counters.length; ++i) {
            this.players[who].counters[i] = 0;
        }
        for (int i = 0; i < this.players[who].bufferLength; ++i) {
            this.players[who].counters[this.rankOf(this.players[who].buffer[i]) - 3]++;
        }
    }

    /**
     * Rebuilds this seat's plan from counters: hand score, chains, groups by size and
     * the estimated number of plays. counters must be current (countRanks) before the
     * call.
     */
    private void analyzeHand(byte who) {
        // The buffer is sorted with mode 1 first, so the grouping below finds equal ranks as
        // neighbouring cards and pickRocket finds the top numbers at the front.
        this.sortHand(who, (byte)1);
        Villager player = this.players[who];
        byte[] c = player.counters;
        // rough hand strength used for bidding
        if (this.mode == 1) {
            player.hasJokers = false;
            int score = 0;
            for (int r = 0; r < c.length; ++r) {
                if (c[r] == 4) {
                    score += 4;
                } else if (c[r] == 3) {
                    score += 2;
                }
            }
            if (c[14] > 0) {
                score += 4;
            }
            if (c[13] > 0) {
                score += 3;
            }
            if (c[12] > 0 && c[12] < 4) {
                score += c[12] << 1;
            }
            // chainCounts still hold the previous call's counts here; they are recomputed further
            // down.
            player.handScore = (byte)(score + 2 * player.chainCounts[0] + 3 * player.chainCounts[1]);
            // hasJokers means one card each of ranks 16 and 17 in mode 1, and two of each in other
            // modes.
            if (c[14] == 1 && c[13] == 1) {
                player.hasJokers = true;
            }
        } else {
            // Other modes add 4 per rank held more than four times and 3 per rank held four times,
            // 3 per rank-17 card and 2 per rank-16 card, and one per rank-15 card when fewer than
            // four.
            player.hasJokers = false;
            int score = 0;
            for (int r = 0; r < c.length; ++r) {
                if (c[r] > 4) {
                    score += 4;
                } else if (c[r] == 4) {
                    score += 3;
                }
            }
            if (c[14] > 0) {
                score += 3 * c[14];
            }
            if (c[13] > 0) {
                score += 2 * c[13];
            }
            if (c[12] > 0 && c[12] < 4) {
                score += c[12];
            }
            player.handScore = (byte)(score + player.chainCounts[0] + 2 * player.chainCounts[1]);
            if (c[14] == 2 && c[13] == 2) {
                player.hasJokers = true;
            }
        }
        byte[][] chains = player.chains;
        for (int r = 0; r < chains.length; ++r) {
            for (int k = 0; k < chains[r].length; ++k) {
                chains[r][k] = 0;
            }
        }
        // runs of triples
        for (int i = 0; i < 12; ++i) {
            // Only exact triples count. A run needs at least two neighbouring ranks within 3 to
            // 14, and their counts are copied into chains[2]. For example, three cards each of
            // ranks 7 and 8 mark indexes 4 and 5.
            if (c[i] == 3) {
                int start = i;
                int end = i;
                for (int k = i + 1; k < 12; ++k) {
                    if (c[k] != 3) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 0) {
                    for (int k = start; k <= end; ++k) {
                        chains[2][k] = c[k];
                    }
                    // Scanning resumes past the run, so no rank joins two triple runs.
                    i = end + 1;
                }
            }
        }
        // runs of pairs
        for (int i = 0; i < 12; ++i) {
            // A pair or triple not already in a triple run starts a pair run. The run stops at a
            // rank held fewer than twice or four times, a rank in a triple run, or a triple more
            // than two ranks past the start or beyond index 7. It needs three or more ranks.
            if ((c[i] == 2 || c[i] == 3) && chains[2][i] == 0) {
                int start = i;
                int end = i;
                int skipStart = 0;
                int skipEnd = 0;
                for (int k = i + 1; k < 12; ++k) {
                    if (c[k] < 2 || c[k] == 4 || chains[2][k] > 0 || c[k] > 2 && (k - start > 2 || k + 3 > 10)) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 1) {
                    // A run that starts on a triple and spans more than three ranks leaves that
                    // first rank out of chains[1], so the triple stays whole.
                    if (i == start && c[start] > 2 && end - start - 2 > 0) {
                        ++skipStart;
                    }
                    if (i == end && c[end] > 2 && end - (start + skipStart) - 2 > 0) {
                        ++skipEnd;
                    }
                    for (int k = start + skipStart; k <= end - skipEnd; ++k) {
                        chains[1][k] = c[k];
                    }
                    i = end - skipEnd + 1;
                }
            }
        }
        // straights of single cards
        for (int i = 0; i < 12; ++i) {
            // A single run uses ranks that are in no pair or triple run. It stops at a missing
            // rank, a rank in another run, or a rank held three or more times more than four ranks
            // past the start. It needs five or more ranks and more single ranks than half its
            // span. For example, counts 1, 1, 2, 1, 1 on ranks 3 to 7, with none at 8, give span 4
            // and four singles, so indexes 0 to 4 join chains[0].
            if (c[i] > 0 && chains[1][i] == 0 && chains[2][i] == 0) {
                int start = i;
                int end = i;
                int singles = 0;
                int skipStart = 0;
                int skipEnd = 0;
                if (c[i] == 1) {
                    ++singles;
                }
                for (int k = i + 1; k < 12; ++k) {
                    if (c[k] == 1) {
                        ++singles;
                    }
                    if (c[k] == 0 || chains[2][k] > 0 || chains[1][k] > 0 || c[k] > 2 && k - start > 4) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 3 && singles > (end - start) >> 1) {
                    // An end rank held more than once is left out when the run still keeps five
                    // ranks without it.
                    if (c[start] > 1 && end - start - 4 > 0) {
                        ++skipStart;
                    }
                    if (c[end] > 1 && end - (start + skipStart) - 4 > 0) {
                        ++skipEnd;
                    }
                    for (int k = start + skipStart; k <= end - skipEnd; ++k) {
                        chains[0][k] = c[k];
                    }
                    i = end - skipEnd + 1;
                }
            }
        }
        // chainCounts[r] counts chains in row r by counting where a marked rank is followed by an
        // unmarked one or by the end of the row.
        for (int r = 0; r < 3; ++r) {
            player.chainCounts[r] = 0;
            for (int k = 1; k <= 12; ++k) {
                if ((k == 12 || chains[r][k] == 0) && chains[r][k - 1] > 0) {
                    player.chainCounts[r]++;
                }
            }
        }
        // cards left over inside the chains
        int singleLeft = 0;
        int pairLeft = 0;
        for (int k = 0; k < 12; ++k) {
            // A single run uses one card per rank, so a rank held twice or four times there adds
            // one spare single, and a triple there adds a spare pair. A triple in a pair run adds
            // one single. The spare cards are taken with findGroup from the start of that rank.
            if (chains[0][k] == 2 || chains[0][k] == 4 || chains[1][k] == 3) {
                ++singleLeft;
            }
            if (chains[0][k] == 3) {
                pairLeft += 2;
            }
        }
        player.leftovers[0] = null;
        player.leftovers[1] = null;
        if (singleLeft != 0 || pairLeft != 0) {
            if (singleLeft > 0) {
                player.leftovers[0] = new byte[singleLeft];
            }
            if (pairLeft > 0) {
                player.leftovers[1] = new byte[pairLeft];
            }
            int s = 0;
            int p = 0;
            for (int k = 0; k < 12; ++k) {
                if (chains[0][k] == 2 || chains[0][k] == 4 || chains[1][k] == 3) {
                    player.leftovers[0][s] = this.findGroup(who, k + 3, 0);
                    ++s;
                }
                if (chains[0][k] == 3) {
                    player.leftovers[1][p] = this.findGroup(who, k + 3, 0);
                    player.leftovers[1][p + 1] = this.findGroup(who, k + 3, 1);
                    p += 2;
                }
            }
        }
        // group the remaining cards by how many share a rank
        int cardCount = player.bufferLength;
        byte[] collected = new byte[cardCount];
        boolean[] used = new boolean[cardCount];
        int total = 0;
        int mark = 0;
        for (int k = 0; k < player.groups.length; ++k) {
            player.groups[k] = null;
        }
        // groups[size] gathers groups of size+1 cards: [3] four of a rank, [2] triples, [1] pairs.
        // Ranks used in a chain and ranks held more than four times are left out.
        for (int size = 3; size > 0; --size) {
            // The card size places ahead must share the rank. Because sizes go from large to small
            // and used marks taken cards, the cards of a larger group are not taken again as a
            // smaller one.
            for (int k = 0; k < cardCount - size; ++k) {
                if (!used[k]) {
                    boolean ok = true;
                    int rank;
                    if ((rank = this.rankOf(player.buffer[k]) - 3) < 12 && (chains[0][rank] > 0 || chains[1][rank] > 0 || chains[2][rank] > 0)) {
                        ok = false;
                    }
                    if (ok && this.rankOf(player.buffer[k]) != this.rankOf(player.buffer[k + size])) {
                        ok = false;
                    }
                    if (ok && c[rank] > 4) {
                        ok = false;
                    }
                    if (ok) {
                        for (int m = 0; m < size + 1; ++m) {
                            collected[total] = player.buffer[m + k];
                            used[m + k] = true;
                            ++total;
                        }
                    }
                }
            }
            // Each size class gets its own array holding just the cards collected for it, between
            // mark and total.
            if (total - mark != 0) {
                player.groups[size] = new byte[total - mark];
                System.arraycopy(collected, mark, player.groups[size], 0, total - mark);
            }
            mark = total;
        }
        // Every remaining card that is not in a chain and not of a rank held more than four times
        // goes into groups[0] as a single.
        for (int k = 0; k < cardCount; ++k) {
            if (!used[k]) {
                boolean ok = true;
                int rank;
                if ((rank = this.rankOf(player.buffer[k]) - 3) < 12 && (chains[0][rank] > 0 || chains[1][rank] > 0 || chains[2][rank] > 0)) {
                    ok = false;
                }
                if (ok && c[rank] > 4) {
                    ok = false;
                }
                if (ok) {
                    collected[total] = player.buffer[k];
                    ++total;
                }
            }
        }
        if (total - mark != 0) {
            player.groups[0] = new byte[total - mark];
            System.arraycopy(collected, mark, player.groups[0], 0, total - mark);
        }
        // Spare chain cards join the singles (leftovers[0]) and pairs (leftovers[1]), and the
        // merged class is sorted again.
        for (int k = 0; k < player.leftovers.length; ++k) {
            if (player.leftovers[k] != null) {
                if (player.groups[k] != null) {
                    byte[] merged = new byte[player.groups[k].length + player.leftovers[k].length];
                    System.arraycopy(player.groups[k], 0, merged, 0, player.groups[k].length);
                    for (int m = player.groups[k].length; m < merged.length; ++m) {
                        merged[m] = player.leftovers[k][m - player.groups[k].length];
                    }
                    player.groups[k] = null;
                    player.groups[k] = new byte[merged.length];
                    System.arraycopy(merged, 0, player.groups[k], 0, merged.length);
                } else {
                    player.groups[k] = null;
                    player.groups[k] = new byte[player.leftovers[k].length];
                    System.arraycopy(player.leftovers[k], 0, player.groups[k], 0, player.leftovers[k].length);
                }
                this.sortCards((byte)1, player.groups[k], player.groups[k].length);
            }
        }
        // estimate how many plays are needed to empty the hand
        int singles = 0;
        int pairs = 0;
        int triples = 0;
        int quads = 0;
        if (player.groups[0] != null) {
            singles = player.groups[0].length;
        }
        if (player.groups[1] != null) {
            pairs = player.groups[1].length >> 1;
        }
        if (player.groups[2] != null) {
            triples = player.groups[2].length / 3;
        }
        if (player.groups[3] != null) {
            quads = player.groups[3].length >> 2;
        }
        // In mode 1 each group, each single run and each pair run is one play, minus the triple
        // runs. A triple can carry a single or a pair, so without hasJokers the smaller of triples
        // and singles + pairs is subtracted. For example, 2 triples, 3 singles and 1 pair with no
        // runs give 6 - 2 = 4.
        if (this.mode == 1) {
            player.turnsNeeded = quads + triples + pairs + singles + player.chainCounts[0] + player.chainCounts[1] - player.chainCounts[2];
            if (!player.hasJokers && singles + pairs > 0) {
                if (singles + pairs >= triples) {
                    player.turnsNeeded -= triples;
                } else {
                    player.turnsNeeded -= singles + pairs;
                }
            }
        } else {
            // Other modes also count each rank held five to eight times as one play, and only
            // pairs are carried off with triples.
            int fives = 0;
            int sixes = 0;
            int sevens = 0;
            int eights = 0;
            for (int k = 0; k < c.length; ++k) {
                if (c[k] > 4) {
                    if (c[k] == 5) {
                        ++fives;
                    }
                    if (c[k] == 6) {
                        ++sixes;
                    }
                    if (c[k] == 7) {
                        ++sevens;
                    }
                    if (c[k] == 8) {
                        ++eights;
                    }
                }
            }
            player.turnsNeeded = eights + sevens + sixes + fives + quads + triples + pairs + singles + player.chainCounts[0] + player.chainCounts[1] - player.chainCounts[2];
            if (!player.hasJokers && pairs > 0) {
                if (pairs >= triples) {
                    player.turnsNeeded -= triples;
                } else {
                    player.turnsNeeded -= pairs;
                }
            }
        }
        // The hasJokers cards are counted as two groups above but leave in one play, so one play
        // is taken off.
        if (player.hasJokers) {
            player.turnsNeeded--;
        }
        player.topRank = 0;
        player.lowRank = 0;
        player.lowGroup = 0;
        player.topGroup = 0;
        player.singleCount = 0;
        player.pairCount = 0;
        byte lowSingle = 0;
        byte highSingle = 0;
        byte lowPair = 0;
        byte highPair = 0;
        // groups are sorted highest first, so a class's last card is its lowest and its first card
        // its highest; a missing class leaves 0.
        if (player.groups[0] != null) {
            lowSingle = this.rankOf(player.groups[0][player.groups[0].length - 1]);
            highSingle = this.rankOf(player.groups[0][0]);
        }
        if (player.groups[1] != null) {
            lowPair = this.rankOf(player.groups[1][player.groups[1].length - 1]);
            highPair = this.rankOf(player.groups[1][0]);
        }
        // Ties favour singles, and with no singles lowRank stays 0 with lowGroup 1.
        if (highSingle >= highPair) {
            player.topRank = highSingle;
            player.topGroup = 1;
        } else {
            player.topRank = highPair;
            player.topGroup = 2;
        }
        if (lowSingle <= lowPair) {
            player.lowRank = lowSingle;
            player.lowGroup = 1;
        } else {
            player.lowRank = lowPair;
            player.lowGroup = 2;
        }
        // singleCount and pairCount count the ranks 3 to 13 held once or twice, and only for seat
        // 0; other seats keep 0.
        if (who == 0) {
            for (int k = 0; k <= 10; ++k) {
                if (c[k] == 1) {
                    player.singleCount++;
                } else if (c[k] == 2) {
                    player.pairCount++;
                }
            }
        }
    }

    /**
     * Chooses a play for seat who; for seat 0 it only marks the choice as a hint, and a computer
     * seat plays it or passes. With a play on the table it looks for the same kind that beats it;
     * if that fails against a non-ally, it may try kinds 13 and 14, then break up bigger groups to
     * answer a single or pair. On a free lead it tries special moves near the end of the round,
     * then a fixed list of kinds. A computer choice that cannot beat the table becomes a pass.
     */
    private void aiPlay(byte who) {
        Villager player = this.players[who];
        player.mustPlay = false;
        byte[] cards = null;
        byte kind;
        if ((kind = this.lastType) != 0) {
            // answer the play on the table
            switch (this.lastType) {
                case 1: 
                case 2: 
                case 3: {
                    cards = this.pickSame(who, this.lastType);
                    break;
                }
                case 4: 
                case 5: {
                    cards = this.pickTrioWithKicker(who, this.lastType);
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    cards = this.pickStraight(who, this.lastType);
                    break;
                }
                case 9: 
                case 10: {
                    cards = this.pickPlane(who, this.lastType);
                    break;
                }
                case 11: 
                case 12: {
                    cards = this.pickFourWithTwo(who, this.lastType);
                    break;
                }
            }
            // With no matching play, a kind-13 or kind-14 play is used only when the last play
            // came from outside this seat's allies.
            if (cards == null && !this.isAlly(who, this.lastPlayer) && this.lastType != 14) {
                // Kind 13 and then kind 14 are tried when mustPlay is set, when turnsNeeded is
                // below 3, or when the seat's single and pair runs cover all but one of its plays.
                if (player.mustPlay || player.turnsNeeded < 3 || player.chainCounts[0] + player.chainCounts[1] >= player.turnsNeeded - 1) {
                    if (cards == null) {
                        cards = this.pickBomb(who);
                        kind = this.classifyHand(cards);
                    }
                    if (cards == null) {
                        cards = this.pickRocket(who);
                        kind = this.classifyHand(cards);
                    }
                }
                if (cards == null && player.mustPlay) {
                    byte type = this.lastType;
                    byte[] picked = null;
                    switch (type) {
                        case 1: 
                        case 2: {
                            // break up a bigger group to answer singles or pairs
                            for (int r = player.counters.length - 1; r > 0; --r) {
                                // Searches from the highest rank down for one held more times than
                                // needed (more than 1 for singles, more than 2 for pairs) and
                                // above the table, and takes that many of its cards; index 0, rank
                                // 3, is never broken up.
                                if (player.counters[r] > type && r + 3 > this.lastStrength && (player.singleCount + player.pairCount >= player.turnsNeeded >> 1 || player.chainCounts[0] + player.chainCounts[1] >= player.turnsNeeded - 1 || player.mustPlay)) {
                                    picked = new byte[type];
                                    for (int k = 0; k < picked.length; ++k) {
                                        picked[k] = this.findGroup(who, r + 3, k);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    cards = picked;
                }
            }
        } else {
            // free lead
            byte[] choice = null;
            this.autoPick = 0;
            lead: {
                // With two plays left, a seat holding hasJokers plays them first, and one whose
                // top rank equals bestRank, the highest rank not yet used up, is forced.
                if (player.turnsNeeded > 1) {
                    if (player.turnsNeeded == 2) {
                        if (player.hasJokers) {
                            choice = this.pickRocket(who);
                            break lead;
                        }
                        if (player.topRank == this.bestRank) {
                            player.mustPlay = true;
                        }
                    }
                    // A non-landlord whose side has a seat nearly out feeds the next seat when
                    // that seat is an ally. If the ally holds one card, it leads its lowest card
                    // when that ranks below what the ally last passed on; if the ally holds two,
                    // it tries pickTrioWithKicker.
                    if (who != this.landlord && this.allyHasFewer(who, this.minRun)) {
                        byte next = this.nextSeat(who);
                        if (this.isAlly(who, next) && player.lowRank < 13) {
                            if (this.players[next].bufferLength == 1) {
                                if ((this.players[next].seenType != 1 || this.players[next].seenStrength > player.lowRank) && this.players[next].seenStrength > this.rankOf(player.buffer[player.bufferLength - 1])) {
                                    choice = new byte[]{player.buffer[player.bufferLength - 1]};
                                    break lead;
                                }
                            } else if (this.players[next].bufferLength == 2 && (this.players[next].seenType != 2 || this.players[next].seenStrength > player.lowRank) && (choice = this.pickTrioWithKicker(who, (byte)0)) != null) {
                                break lead;
                            }
                        }
                    }
                    // The landlord, facing an opponent with fewer than minRun cards, leads a pair
                    // against one card left or a single against two, and is forced if it has none.
                    // Only the first such opponent in seat order is checked.
                    if (who == this.landlord) {
                        for (int k = 0; k < this.playerCount; ++k) {
                            if (k != who && this.players[k].bufferLength < this.minRun) {
                                if (this.players[k].bufferLength == 1) {
                                    if ((choice = this.pickSame(who, (byte)2)) == null) {
                                        player.mustPlay = true;
                                        break;
                                    }
                                    break lead;
                                }
                                if (this.players[k].bufferLength != 2) break;
                                if ((choice = this.pickSame(who, (byte)1)) == null) {
                                    player.mustPlay = true;
                                    break;
                                }
                                break lead;
                            }
                        }
                    } else if (this.players[this.landlord].bufferLength < this.minRun) {
                        if (this.players[this.landlord].bufferLength == 1) {
                            if ((choice = this.pickSame(who, (byte)2)) != null) {
                                break lead;
                            }
                            player.mustPlay = true;
                        } else if (this.players[this.landlord].bufferLength == 2) {
                            if ((choice = this.pickSame(who, (byte)1)) != null) {
                                break lead;
                            }
                            player.mustPlay = true;
                        }
                    }
                    // When the seat's single and pair runs make up all but one of its plays, a
                    // pair run leads, or else a single run.
                    if (player.chainCounts[0] + player.chainCounts[1] > 0 && player.chainCounts[0] + player.chainCounts[1] >= player.turnsNeeded - 1) {
                        if ((choice = this.pickStraight(who, (byte)7)) == null) {
                            choice = this.pickStraight(who, (byte)6);
                        }
                        if (choice != null) {
                            break lead;
                        }
                    }
                    // With no pressure and more than three plays left, a low single or pair (9 or
                    // below) leads. This happens only when the seat holds a triple of 13 or more,
                    // or, without a triple, when its highest and lowest cards are in the same
                    // class and the highest is above 13.
                    if (!player.mustPlay && player.turnsNeeded > 3 && player.lowRank <= 9) {
                        switch (player.lowGroup) {
                            case 1: 
                            case 2: {
                                byte[] trio;
                                if ((trio = this.pickSame(who, (byte)3)) != null ? this.evaluateStrength(trio, (byte)3) >= 13 : player.topGroup == player.lowGroup && player.topRank > 13) {
                                    choice = this.pickSame(who, player.lowGroup);
                                }
                                if (choice != null) {
                                    break lead;
                                }
                                break;
                            }
                        }
                    }
                }
                // The fallback order for a lead is: single runs, triple-run and triple-plus shapes
                // (specific kinds outside mode 1), pair runs, triple runs, pairs, triples,
                // singles, four plus two (mode 1 only), then kind 14 and kind 13 last.
                if (choice == null) {
                    choice = this.pickStraight(who, (byte)6);
                }
                if (this.mode == 1) {
                    if (choice == null) {
                        choice = this.pickPlane(who, (byte)0);
                    }
                    if (choice == null) {
                        choice = this.pickTrioWithKicker(who, (byte)0);
                    }
                } else {
                    if (choice == null) {
                        choice = this.pickPlane(who, (byte)10);
                    }
                    if (choice == null) {
                        choice = this.pickTrioWithKicker(who, (byte)5);
                    }
                }
                if (choice == null) {
                    choice = this.pickStraight(who, (byte)7);
                }
                if (choice == null) {
                    choice = this.pickStraight(who, (byte)8);
                }
                if (choice == null) {
                    choice = this.pickSame(who, (byte)2);
                }
                if (choice == null) {
                    choice = this.pickSame(who, (byte)3);
                }
                if (choice == null) {
                    choice = this.pickSame(who, (byte)1);
                }
                if (this.mode == 1 && choice == null) {
                    choice = this.pickFourWithTwo(who, (byte)0);
                }
                if (choice == null) {
                    choice = this.pickRocket(who);
                }
                if (choice == null) {
                    choice = this.pickBomb(who);
                }
            }
            cards = choice;
            // A lead can be of any kind, so it is classified here.
            kind = this.classifyHand(cards);
        }
        if (cards != null) {
            if (who == 0) {
                this.markMatching(cards);
                return;
            }
            // A computer seat that is talking, or that is held by a lock naming another seat,
            // passes even when it found a play.
            if (this.locked && this.lockCount != who || player.talking) {
                this.passTurn(who);
                return;
            }
            // The choice is still checked against the table, and one that cannot beat it becomes a
            // pass.
            if (this.canBeat(cards, kind)) {
                this.playCards(who, cards, kind);
                return;
            }
            this.passTurn(who);
            return;
        }
        if (who != 0) {
            this.passTurn(who);
        }
    }

    /**
     * Reads groups[size-1], whose groups of size cards are sorted highest first, so the weakest
     * group is at the end. start-1 is the last index of the first group.
     */
    private byte[] findGroupCards(byte who, int size, int start, int minRank, boolean lowest) {
        byte[] result = null;
        // start becomes the index of the first group's last card.
        --start;
        byte[] group = this.players[who].groups[size - 1];
        if (group != null) {
            // A normal pick scans the groups from the lowest end, size at a time, for the first
            // whose last card is above minRank. It then skips autoPick more groups toward the
            // front, stepping past any that are not above minRank. For example, pairs Q Q 9 9 5 5
            // with minRank 7 give 9 9; autoPick 1 gives Q Q; with autoPick 2 the offset runs past
            // the front and, for seat 0, resets to 0, giving 9 9 again.
            if (!lowest) {
                int k = group.length - 1;
                int top = k;
                while (k >= start) {
                    if (this.rankOf(group[k]) > minRank) {
                        top = k;
                        break;
                    }
                    k -= size;
                }
                if (who == 0 && this.autoPick * size + start > top) {
                    this.autoPick = 0;
                }
                int pos = top;
                int step = this.autoPick * size;
                int idx;
                while ((idx = pos - step) >= start) {
                    if (this.rankOf(group[idx]) <= minRank) {
                        pos = idx;
                        step = size;
                        continue;
                    }
                    result = new byte[size];
                    for (int m = 0; m < result.length; ++m) {
                        // The group's cards are copied from its last index back to its first.
                        result[m] = group[idx - m];
                    }
                    return result;
                }
                return result;
            }
            // With lowest true, only the first group, which holds the highest cards, is tried, and
            // it is used if it beats minRank.
            if (this.rankOf(group[0]) > minRank) {
                result = new byte[size];
                for (int m = 0; m < result.length; ++m) {
                    result[m] = group[m];
                }
            }
        }
        return result;
    }

    /**
     * Returns cards for a run of width cards per rank from chains[width - 1], or null. length 0
     * asks for a lead: the first run longer than 4, 2 or 1 ranks for widths 1, 2 and 3, or the run
     * still open at the end of the row, built from its lowest rank up. Otherwise it looks for
     * length cards whose top rank is above minRank, trying tops from low to high, and builds them
     * top down; minRank 14 or more finds none.
     */
    private byte[] findChain(byte who, int width, int length, int minRank) {
        byte[] result = null;
        byte[] row = this.players[who].chains[width - 1];
        if (length == 0) {
            int start = 0;
            int len = 0;
            int minLen = 0;
            if (width == 1) {
                minLen = 4;
            } else if (width == 2) {
                minLen = 2;
            } else if (width == 3) {
                minLen = 1;
            }
            for (int k = 0; k < 12; ++k) {
                if (row[k] > 0) {
                    if (len == 0) {
                        start = k;
                    }
                    ++len;
                } else {
                    if (len > minLen) break;
                    start = 0;
                    len = 0;
                }
            }
            if (len > 1) {
                result = new byte[len * width];
                for (int r = start; r < start + len; ++r) {
                    for (int m = 0; m < width; ++m) {
                        result[(r - start) * width + m] = this.findGroup(who, r + 3, m);
                    }
                }
            }
            return result;
        }
        int top = 0;
        boolean found = false;
        if (minRank < 14) {
            // For example, answering a five-card single run topped by 9 starts at index 7 (rank
            // 10) and needs indexes 3 to 7 marked, which gives ranks 10 down to 6.
            for (int k = minRank - 3 + 1; k < 12; ++k) {
                int n = 0;
                if (row[k] > 0) {
                    top = k;
                    ++n;
                    for (int m = length / width - 1; m > 0; --m) {
                        if (row[k - m] > 0) {
                            ++n;
                        }
                    }
                    if (n * width == length) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                result = new byte[length];
                for (int r = 0; r < length / width; ++r) {
                    for (int m = 0; m < width; ++m) {
                        result[r * width + m] = this.findGroup(who, top + 3 - r, m);
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Picks size equal cards when shouldCompete agrees. On a lead it takes the lowest group;
     * otherwise findGroupCards looks above lastStrength, taking the strongest group when mustPlay
     * is set. A forced seat with three or more plays left keeps that answer as is. Otherwise a
     * seat with hasJokers does not split them for a single, and a pair of 15 is held back against
     * a table below 13 while singleCount exceeds half of turnsNeeded.
     */
    private byte[] pickSame(byte who, byte size) {
        byte[] result = null;
        if (this.shouldCompete(who) && this.players[who].groups[size - 1] != null) {
            Villager player = this.players[who];
            byte[] choice;
            if (this.lastPlayer == -1) {
                choice = this.findGroupCards(who, size, size, 0, player.mustPlay);
            } else {
                result = this.findGroupCards(who, size, size, this.lastStrength, player.mustPlay);
                if (player.mustPlay && player.turnsNeeded >= 3) {
                    return result;
                }
                if (player.hasJokers && size == 1 && result != null && (this.rankOf(result[0]) == 16 || this.rankOf(result[0]) == 17)) {
                    result = null;
                }
                if (result == null || size != 2 || this.rankOf(result[0]) != 15 || this.lastStrength >= 13 || player.singleCount <= player.turnsNeeded >> 1) {
                    return result;
                }
                choice = null;
            }
            result = choice;
        }
        return result;
    }

    /**
     * After shouldCompete agrees, picks a run of width kind - 5 (1 for kind 6, 2 for kind 7, 3 for
     * kind 8): any lead run when the table is free, or one with the table's card count and a
     * higher top rank.
     */
    private byte[] pickStraight(byte who, byte kind) {
        byte[] result = null;
        if (this.shouldCompete(who)) {
            byte width = (byte)(kind - 5);
            if (this.lastPlayer == -1) {
                result = this.findChain(who, width, 0, 0);
            } else {
                result = this.findChain(who, width, this.lastPlayed.length, this.lastStrength);
            }
        }
        return result;
    }

    /**
     * Builds a triple plus extra cards. On a lead it takes the lowest triple and the lower of the
     * lowest single and lowest pair, the single on a tie. Against the table the triple must beat
     * lastStrength, and the extra is a single for kind 4 or a pair for kind 5. Without an extra
     * the result is null. Unless forced, a triple of 15 or more, or of 14 against a table below 9,
     * is held back when the table is below 13.
     */
    private byte[] pickTrioWithKicker(byte who, byte kind) {
        byte[] result = null;
        if (this.shouldCompete(who)) {
            this.autoPick = 0;
            byte[] kicker = null;
            byte[] trio;
            if (this.lastPlayer == -1) {
                if ((trio = this.findGroupCards(who, 3, 3, 0, false)) != null) {
                    byte[] single = this.findGroupCards(who, 1, 1, 0, false);
                    byte[] pair = this.findGroupCards(who, 2, 2, 0, false);
                    if (single != null && pair != null) {
                        kicker = this.evaluateStrength(single, (byte)1) <= this.evaluateStrength(pair, (byte)2) ? single : pair;
                    } else if (single != null) {
                        kicker = single;
                    } else if (pair != null) {
                        kicker = pair;
                    }
                }
            } else if ((trio = this.findGroupCards(who, 3, 3, this.lastStrength, this.players[who].mustPlay)) != null) {
                byte size = (byte)(kind - 3);
                kicker = this.findGroupCards(who, size, size, 0, false);
            }
            if (kicker != null) {
                result = new byte[trio.length + kicker.length];
                for (int k = 0; k < result.length; ++k) {
                    result[k] = k < trio.length ? trio[k] : kicker[k - trio.length];
                }
                if (!this.players[who].mustPlay && this.lastStrength < 13 && (this.rankOf(result[0]) >= 15 || this.rankOf(result[0]) >= 14 && this.lastStrength < 9)) {
                    result = null;
                }
            }
        }
        byte checked;
        // In mode 2 the result must classify as a legal kind other than 4, or null is returned.
        if (this.mode == 2 && ((checked = this.classifyHand(result)) == 0 || checked == 4)) {
            result = null;
        }
        return result;
    }

    /**
     * Builds a run of triples plus extra cards. On a lead it takes the lead run from chains[2]
     * and, for t triples, the lowest t singles or the lowest 2t pair cards, whichever has the
     * lower top rank, singles on a tie. Against the table the extra size is kind - 8: 1 for kind 9
     * and 2 for kind 10.
     */
    private byte[] pickPlane(byte who, byte kind) {
        byte[] result = null;
        if (this.shouldCompete(who)) {
            this.autoPick = 0;
            Villager player = this.players[who];
            byte[] wings = null;
            byte[] body;
            if (this.lastPlayer == -1) {
                if ((body = this.findChain(who, 3, 0, 0)) != null) {
                    int trios = body.length / 3;
                    byte[][] options = new byte[2][];
                    for (int s = 0; s < 2; ++s) {
                        if (player.groups[s] != null && player.groups[s].length >= trios * (s + 1)) {
                            options[s] = new byte[trios * (s + 1)];
                            for (int k = 0; k < options[s].length; ++k) {
                                options[s][k] = player.groups[s][player.groups[s].length - trios * (s + 1) + k];
                            }
                        }
                    }
                    if (options[0] != null && options[1] != null) {
                        wings = this.evaluateStrength(options[0], (byte)0) <= this.evaluateStrength(options[1], (byte)0) ? options[0] : options[1];
                    } else if (options[0] != null) {
                        wings = options[0];
                    } else if (options[1] != null) {
                        wings = options[1];
                    }
                }
            } else {
                byte size = (byte)(kind - 8);
                int trios = 0;
                // Each triple in the table play has one index whose rank repeats two places on, so
                // this counts triples. For example, a 10-card play of two triples and two pairs
                // gives 2, so the body must be 10 - 2 × 2 = 6 cards.
                for (int k = 0; k < this.lastPlayed.length - 2; ++k) {
                    if (this.rankOf(this.lastPlayed[k]) == this.rankOf(this.lastPlayed[k + 2])) {
                        ++trios;
                    }
                }
                if ((body = this.findChain(who, 3, this.lastPlayed.length - trios * size, this.lastStrength)) != null) {
                    int n = body.length / 3;
                    if (player.groups[size - 1] != null && player.groups[size - 1].length >= n * size) {
                        wings = new byte[n * size];
                        for (int k = 0; k < wings.length; ++k) {
                            wings[k] = player.groups[size - 1][player.groups[size - 1].length - n * size + k];
                        }
                    }
                }
            }
            if (wings != null) {
                result = new byte[body.length + wings.length];
                for (int k = 0; k < result.length; ++k) {
                    result[k] = k < body.length ? body[k] : wings[k - body.length];
                }
            }
        }
        byte checked;
        // In mode 2 the result must classify as a legal kind other than 9, or null is returned.
        if (this.mode == 2 && ((checked = this.classifyHand(result)) == 0 || checked == 9)) {
            result = null;
        }
        return result;
    }

    /**
     * Builds four of a rank plus two singles or two pairs; mode 2 never offers it. On a lead the
     * extras are the two lowest singles or the two lowest pairs, compared by summing one card
     * number from each rank. Against the table, kind 11 takes singles and kind 12 takes pairs,
     * both from the low end. The same hold-back for high ranks as in pickTrioWithKicker applies
     * unless forced.
     */
    private byte[] pickFourWithTwo(byte who, byte kind) {
        if (this.mode == 2) {
            return null;
        }
        byte[] result = null;
        if (this.shouldCompete(who)) {
            this.autoPick = 0;
            Villager player = this.players[who];
            byte[] extra = null;
            byte[] quad;
            if (this.lastPlayer == -1) {
                if ((quad = this.findGroupCards(who, 4, 4, 0, false)) != null) {
                    byte[][] options = new byte[2][];
                    for (int s = 0; s < 2; ++s) {
                        if (player.groups[s] != null && player.groups[s].length >= (s + 1) << 1) {
                            options[s] = new byte[(s + 1) << 1];
                            for (int k = 0; k < options[s].length; ++k) {
                                options[s][k] = player.groups[s][player.groups[s].length - 1 - k];
                            }
                        }
                    }
                    if (options[0] != null && options[1] != null) {
                        extra = options[0][0] + options[0][1] <= options[1][0] + options[1][2] ? options[0] : options[1];
                    } else if (options[0] != null) {
                        extra = options[0];
                    } else if (options[1] != null) {
                        extra = options[1];
                    }
                }
            } else if ((quad = this.findGroupCards(who, 4, 4, this.lastStrength, player.mustPlay)) != null) {
                byte size = (byte)(kind - 10);
                if (player.groups[size - 1] != null && player.groups[size - 1].length >= size << 1) {
                    extra = new byte[size << 1];
                    for (int k = 0; k < extra.length; ++k) {
                        extra[k] = player.groups[size - 1][player.groups[size - 1].length - 1 - k];
                    }
                }
            }
            if (extra != null) {
                result = new byte[quad.length + extra.length];
                for (int k = 0; k < result.length; ++k) {
                    result[k] = k < quad.length ? quad[k] : extra[k - quad.length];
                }
                if (!player.mustPlay && this.lastStrength < 13 && (this.rankOf(result[0]) >= 15 || this.rankOf(result[0]) >= 14 && this.lastStrength < 9)) {
                    result = null;
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Finds four of a rank: above lastStrength when the table holds kind 13 (the strongest one
     * when forced), otherwise the lowest. In mode 2 a four shorter than a kind 13 play on the
     * table is dropped, and larger counts are searched.
     */
    private byte[] pickBomb(byte who) {
        byte[] result;
        if (this.lastPlayer != -1 && this.lastType == 13) {
            result = this.findGroupCards(who, 4, 4, this.lastStrength, this.players[who].mustPlay);
        } else {
            result = this.findGroupCards(who, 4, 4, 0, false);
        }
        if (this.mode == 2) {
            if (result != null && this.lastPlayed != null && this.lastType == 13 && result.length < this.lastPlayed.length) {
                result = null;
            }
            if (result == null) {
                // with two decks a bomb may hold five to eight cards
                int rankIndex = -1;
                // Sizes go up from 5 to 8, and a later size overwrites an earlier find, so the
                // largest qualifying size wins, at its lowest rank that beats the table.
                for (int size = 5; size <= 8; ++size) {
                    if (this.lastPlayer == -1 || this.lastPlayed != null && this.lastType != 14) {
                        for (int r = 0; r < this.players[who].counters.length; ++r) {
                            if (this.players[who].counters[r] == size && (this.lastType != 13 || size > this.lastPlayed.length || size == this.lastPlayed.length && r + 3 > this.lastStrength)) {
                                rankIndex = r;
                                result = new byte[size];
                                break;
                            }
                        }
                    }
                }
                if (result != null && rankIndex != -1) {
                    for (int k = 0; k < result.length; ++k) {
                        result[k] = this.findGroup(who, rankIndex + 3, k);
                    }
                }
            }
        }
        return result;
    }

    /**
     * With hasJokers, returns the first 2 cards of the hand in mode 1, or the first 4 otherwise.
     * This relies on the hand being sorted highest first, as analyzeHand leaves it.
     */
    private byte[] pickRocket(byte who) {
        byte[] result = null;
        if (this.players[who].hasJokers) {
            result = new byte[this.mode == 1 ? 2 : 4];
            for (int k = 0; k < result.length; ++k) {
                result[k] = this.players[who].buffer[k];
            }
        }
        return result;
    }

    private void setPlayersIdle(boolean idle) {
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].idle = idle;
        }
    }

    /**
     * Clears the pending item and the per-round use flag of every item, so each item can be used
     * again next round.
     */
    private void resetItems() {
        this.game.pendingProp = -1;
        for (int i = 0; i < this.game.ownedFlags.length; ++i) {
            this.game.ownedFlags[i] = 0;
        }
    }

    /**
     * Tells whether seat 0 may use item now. Items are allowed only in the play state, only with
     * stock in propCounts, and only once per round (ownedFlags below 1). Items 2, 3, 6 and 8
     * change the round's score in settleRound and exclude each other. Item 0 is never allowed here
     * because it is only spent through prompt 2, and items with no case are allowed.
     */
    public final boolean canUseItem(byte item) {
        if (this.turnState != 5) {
            return false;
        }
        if (this.game.propCounts[item] > 0 && this.game.ownedFlags[item] < 1) {
            switch (item) {
                case 0: {
                    return false;
                }
                case 1: {
                    // Item 1 needs the hand to be more than three cards below its buffer size and
                    // at least three discards.
                    return this.players[0].bufferLength < this.players[0].buffer.length - 3 && this.discards.size() >= 3;
                }
                case 2: {
                    // Item 2 needs at least 10 cards in hand, and item 6 at least 15.
                    return this.players[0].bufferLength >= 10 && this.game.ownedFlags[8] <= 0 && this.game.ownedFlags[6] <= 0 && this.game.ownedFlags[3] <= 0;
                }
                case 3: {
                    return this.game.ownedFlags[2] <= 0 && this.game.ownedFlags[3] <= 0 && this.game.ownedFlags[6] <= 0 && this.game.ownedFlags[8] <= 0;
                }
                case 4: {
                    return this.players[0].bufferLength >= 6;
                }
                case 5: {
                    return this.players[0].bufferLength != this.players[0].buffer.length && this.discards.size() > 0;
                }
                case 6: {
                    return this.players[0].bufferLength >= 15 && this.game.ownedFlags[2] <= 0 && this.game.ownedFlags[3] <= 0 && this.game.ownedFlags[8] <= 0;
                }
                case 7: {
                    return this.players[0].bufferLength >= 6;
                }
                case 8: {
                    return this.game.ownedFlags[2] <= 0 && this.game.ownedFlags[3] <= 0 && this.game.ownedFlags[6] <= 0;
                }
                default: {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies item for seat 0 and marks it used this round. Item 0 gives seat 0 the turn, item 5
     * draws one random discard into the hand, and item 7 drops two random cards. Every hand that
     * changes is recounted and re-analyzed, so the computer's data stays current. Items with no
     * case here only get their use flag.
     */
    public final void useItem(byte item) {
        switch (item) {
            case 0: {
                this.currentPlayer = 0;
                break;
            }
            case 1: {
                // take back two random played cards
                byte[] drawn = new byte[2];
                for (int k = 0; k < drawn.length; ++k) {
                    int idx = DrawUtil.randomInt(this.discards.size());
                    drawn[k] = ((Byte)this.discards.elementAt(idx)).byteValue();
                    this.discards.removeElementAt(idx);
                }
                this.players[0].addCards(drawn);
                this.countRanks((byte)0);
                this.analyzeHand((byte)0);
                break;
            }
            case 4: {
                // swap the lowest own card with a random card of a random opponent
                byte lowest = this.players[0].buffer[0];
                for (int k = 0; k < this.players[0].bufferLength; ++k) {
                    if (this.players[0].buffer[k] < lowest) {
                        lowest = this.players[0].buffer[k];
                    }
                }
                byte[] given = new byte[]{lowest};
                this.players[0].removeCards(given);
                // The opponent is one of seats 1 to playerCount - 1, never seat 0.
                int target = DrawUtil.randomInt(this.playerCount - 1) + 1;
                byte[] taken = new byte[1];
                int idx = DrawUtil.randomInt(this.players[target].bufferLength);
                taken[0] = this.players[target].buffer[idx];
                this.players[target].removeCards(taken);
                this.players[target].addCards(given);
                this.players[0].addCards(taken);
                this.countRanks((byte)0);
                this.countRanks((byte)target);
                this.analyzeHand((byte)0);
                this.analyzeHand((byte)target);
                break;
            }
            case 5: {
                int idx = DrawUtil.randomInt(this.discards.size());
                byte[] drawn = new byte[]{((Byte)this.discards.elementAt(idx)).byteValue()};
                this.discards.removeElementAt(idx);
                this.players[0].addCards(drawn);
                this.countRanks((byte)0);
                this.analyzeHand((byte)0);
                break;
            }
            case 7: {
                for (int k = 0; k < 2; ++k) {
                    int idx = DrawUtil.randomInt(this.players[0].bufferLength);
                    byte[] removed = new byte[]{this.players[0].buffer[idx]};
                    this.players[0].removeCards(removed);
                }
                this.countRanks((byte)0);
                this.analyzeHand((byte)0);
                break;
            }
        }
        this.game.ownedFlags[item]++;
    }

    /**
     * Sets which buttons the canvas shows, using the same tests as handleTurn in state 5 but
     * without acting. Send shows when the marked cards form a legal kind that beats the table;
     * pass shows when nothing is marked and another seat owns the table. Both stay off outside
     * seat 0's turn in the play state.
     */
    public final void updatePlayOptions() {
        this.game.sendShown = false;
        this.game.passShown = false;
        if (this.turnState == 5 && this.currentPlayer == 0) {
            boolean any = false;
            for (int i = 0; i < this.players[0].bufferLength; ++i) {
                if (this.marked[i]) {
                    any = true;
                }
            }
            if (any) {
                if ((!this.locked || this.lockCount == 0) && !this.players[0].talking) {
                    int n = 0;
                    for (int i = 0; i < this.players[0].bufferLength; ++i) {
                        if (this.marked[i]) {
                            ++n;
                        }
                    }
                    byte[] selected = new byte[n];
                    int pos = 0;
                    for (int i = 0; i < this.players[0].bufferLength; ++i) {
                        if (this.marked[i]) {
                            selected[pos] = this.players[0].buffer[i];
                            ++pos;
                        }
                    }
                    byte mark;
                    if ((mark = this.classifyHand(selected)) != 0 && this.canBeat(selected, mark)) {
                        this.game.sendShown = true;
                    }
                }
            } else if (this.lastPlayer != 0 && this.lastPlayer != -1) {
                this.game.passShown = true;
            }
        }
    }

    /**
     * Stores the scene to go to in nextScene and starts a canvas transition whose first argument
     * is a random value from 1 to 5.
     */
    public final void triggerEvent(byte choice) {
        nextScene = choice;
        int n = DrawUtil.randomInt(5) + 1;
        this.game.startTransition(n, false);
    }
}
