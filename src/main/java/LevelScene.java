/*
 * Runs one walking stage: a pool of up to 40 actors kept in parallel arrays, a hero state machine,
 * guards, lights, motion sensors, cameras, terminals and exits, all tested against a 4-bit tile
 * collision map. loadLevel fills levelData for the level, and initLevel then reads the collision
 * map, spawns the hero into slot 0 and spawns the current section's records into the following
 * slots. Each tick, updateActors moves every actor that drawActors last marked visible. drawActors
 * then redraws them in priority order and refreshes that visibility. On a doorway, commitState
 * writes switch states back into levelData and picks the next section and entry point before
 * initLevel runs again. Much state is shared through static GameCanvas fields: section index,
 * doorway table, messages, counters and game state.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * LevelScene: runs the walking platformer stage (hero, guards, props).
 * It loads level data from Levels.bin and the collision map from Masks.dat.
 */
public class LevelScene {

    /**
     * Hero start position in pixels. commitState sets it and initLevel reads it when it spawns the
     * hero.
     */
    int spawnX;
    int spawnY;
    /**
     * Number of prize terminals in the level's first sections, counted by loadLevel and compared
     * with GameCanvas.prizeCount when a prize is taken.
     */
    int bonusCount;
    /**
     * Size of the actor pool. Every per-actor array has this length, and a slot is free when its
     * actorType is emptySlot.
     */
    final int maxActors = 40;
    /**
     * Sprites indexed by actor type 0..5. The exit type has no sprite and is never drawn.
     */
    Sprite[] sprites;
    /**
     * Collision map of 32 rows by 32 tiles, two 4-bit tiles per byte, read only through tileAt.
     */
    byte[] masks;
    /**
     * Per-guard flag, reset for each guard. It is set when the guard has no floor ahead or walks
     * into a wall, and it makes the guard turn at once.
     */
    boolean stopped;
    /**
     * Collision box width per actor type, indexed 0..6. overlaps and the screen culling in
     * drawActors both use it.
     */
    byte[] spriteWidths;
    /**
     * Collision box height per actor type. initLevel subtracts it from the tile row's bottom edge
     * so each actor stands on its row.
     */
    byte[] spriteHeights;
    /**
     * Slot indices in update and draw order. Only the first actorCount entries are valid, and
     * spawnActor keeps them sorted by rising typePriority.
     */
    byte[] actorOrder;
    /**
     * Actor type per slot, or emptySlot for a free slot.
     */
    byte[] actorType;
    /**
     * Actor top-left X in level pixels. For the hero it is only written back from playerX at the
     * end of updateActors.
     */
    short[] actorX;
    short[] actorY;
    /**
     * Animation frame passed to the sprite. For the hero it holds animFrame between ticks, and for
     * a light it also reflects the switched state.
     */
    byte[] actorState;
    /**
     * Meaning depends on type. Hero: 1 faces right, 2 faces left. Guard: signed step direction.
     * Light, camera and sensor: 0 means active. Terminal: the target it still controls, with 0
     * meaning used up. Exit: prizes needed.
     */
    byte[] actorDir;
    /**
     * Either 0 or DirectGraphics.FLIP_HORIZONTAL, and passed as the sprite flip value. For the
     * hero and guards, 0 goes with moving toward +x. For a camera, 0 means it watches the area to
     * its right.
     */
    int[] actorFlags;
    /**
     * Per-actor tick counter. Guards use it to count steps, and sensors use it as the delay
     * between decrements while switched off.
     */
    byte[] actorTimer;
    /**
     * Per-actor sub-counter: the hero's stepTimer, guard and terminal frame timing, or a camera's
     * count of sweeps with no detection.
     */
    byte[] actorFrame;
    /**
     * Set by drawActors when the actor was on screen in the last draw. updateActors skips actors
     * whose flag is false, so actors off screen do not move or watch.
     */
    boolean[] actorVisible;
    /**
     * Draw priority per type index. Lower values sit earlier in actorOrder, so they are drawn
     * first and lie under higher ones. The hero, at 4, is always drawn last.
     */
    byte[] typePriority;
    /**
     * Number of valid entries in actorOrder.
     */
    byte actorCount;
    /**
     * Level block read from Levels.bin. It is a run of sections, each made of one count byte
     * followed by count records of 4 bytes: type, tile column, tile row and a parameter that
     * becomes actorDir.
     */
    byte[] levelData;
    /**
     * Slot filled by the latest spawnActor call.
     */
    int lastSpawned;
    int scratchIndex;
    /**
     * Current level. It sets the code puzzle difficulty at the exit.
     */
    int levelNumber;
    /**
     * When true, guards stop and cannot see, cameras stop detecting, and guards draw a "?" in
     * place of a view cone.
     */
    boolean frozen;
    /**
     * Section chosen by the hero's doorway tile. commitState copies it into GameCanvas.specIndex.
     */
    int pendingSection;
    /**
     * Hero state: 0 stand or walk, 1 crouch, 2 jump or fall, 3 ladder, 4 wire, 5 ledge pull-up, 6
     * action.
     */
    int playerState;

    /**
     * Type codes. They are also indexes into spriteWidths, spriteHeights, typePriority and
     * sprites, and match the cases of the switch in updateActors.
     */
    final int typeHero;
    final int typeGuard;
    final int typeLight;
    final int typeMotion;
    final int typeCamera;
    final int typeTerminal;
    final int typeExit;

    // Collision tiles, as tileAt returns them: 0 is empty and 6..15 are doorways.
    final int tileLadder = 1;
    /**
     * A wall blocks walking and counts as ground. A platform only counts as ground or a ledge
     * edge.
     */
    final int tileWall = 2;
    final int tileWire = 3;
    final int tilePlatform = 4;

    /**
     * Hero walk and crouch frames advance once stepTimer exceeds this value, so once every 3
     * ticks.
     */
    final int animSpeed;
    final int fallLimit;
    final int maxSlots;

    /**
     * Working copies of the hero's actorState[0] and actorFrame[0]. They are loaded at the start
     * of the hero case and written back at the end of updateActors, and terminals and exits read
     * them to detect the action.
     */
    int animFrame;
    int stepTimer;

    // Input.
    boolean walkHeld;
    boolean jumpHeld;
    boolean upHeld;
    boolean downHeld;
    boolean actionHeld;

    /**
     * Horizontal drift during a jump: 0 none, 1 right, any other value left, 1 pixel per tick.
     */
    byte moveDir;
    /**
     * Hero Y with 4 fraction bits (actorY << 4), so velocity is counted in sixteenths of a pixel
     * per tick.
     */
    int velocityFixed;
    int jumpCounter;
    int stepCounter;
    short newY;
    int velocity;
    /**
     * Jump phase: -1 rising, +1 falling.
     */
    int direction;
    /**
     * Ticks after a landing before up can start another jump. It counts down in state 0.
     */
    int cooldown;
    /**
     * Step direction (+1 or -1) for ping-pong animations on ladders, wires and the action pose.
     */
    int turnDir;
    /**
     * Ticks spent idle, used to switch between frames 0 and 13.
     */
    int waitTimer;
    boolean canFire;
    /**
     * Ticks left in the strike effect. While it is above zero updateActors returns early, so the
     * whole scene pauses.
     */
    int invulnerable;
    int hitCount;
    /**
     * Grace ticks after a strike, during which onPlayerHit does nothing and the hero blinks.
     */
    int respawnTimer;
    /**
     * Marker in actorType for a free slot. It lies outside the type range 0..6.
     */
    final int emptySlot = 100;
    final int invulnerableTime;
    int scrollOffset;
    boolean painting;
    int shakeTimer;
    /**
     * Working hero X, copied back into actorX[0] at the end of updateActors. Moves revert to
     * actorX[i] when blocked.
     */
    int playerX;
    int currentType;
    /**
     * Scroll position copied from GameCanvas.scroller at each update and used by drawActors to
     * turn level coordinates into screen coordinates.
     */
    int cameraX;
    int cameraY;
    int fallX;
    int fallY;
    /**
     * Four-point polygon buffers for the motion sensor beam.
     */
    int[] pathX;
    int[] pathY;
    /**
     * Left behind by the last tileAt call: byte index, byte column, nibble selector and the raw
     * nibble value.
     */
    int tileIndex;
    int tileColumn;
    int tileBit;
    int tileNibble;

    /**
     * Reads the level's block from Levels.bin into levelData. It then counts how many prize
     * terminals the first sectionCount sections hold, and that count is stored in bonusCount.
     */
    public void loadLevel(int level, int sectionCount) {

        // The level number is kept so the exit can set the code puzzle difficulty, and the prize
        // count starts again for each level.
        levelNumber = level;
        invulnerable = 0;
        bonusCount = 0;
        try {
            InputStream im;
            im = getClass().getResourceAsStream("/Levels.bin");
            // Jump to the level's entry through the offset table.
            im.skip((levelNumber - 1) * 2);
            // The two bytes read form a little-endian offset. The skip counts from just after
            // those two bytes, so for level 3 the offset sits at bytes 4 and 5 and the block
            // starts at 6 plus that offset. Any exception is ignored.
            im.skip(im.read() + (im.read() << 8));
            im.read(levelData);

            im.close();
            im = null;
            System.gc();
        } catch (Exception ex) {
        }
        int pos2 = 0;
        // Count the prizes in the first sectionCount sections.
        for (int c = 0; c < sectionCount; c++) {
            // Record y starts at pos2 + y*4. Type 5 is a terminal, and a parameter above 99 marks
            // a prize. For example, a section with count 2 and records (5,..,..,101) and
            // (1,..,..,0) adds one to bonusCount.
            byte num = levelData[pos2++];
            for (int y = 0; y < num; y++) {
                if (levelData[pos2 + y * 4] == 5) {
                    if (levelData[pos2 + y * 4 + 3] > 99) {
                        bonusCount++;
                    }
                }
            }
            // Step over this section's records to the next count byte.
            pos2 += num * 4;
        }
    }

    /**
     * Reads the collision map for GameCanvas.currentMap, empties the actor pool, places the hero
     * at spawnX and spawnY in slot 0, and spawns every record of section GameCanvas.specIndex from
     * levelData. loadLevel must already have filled levelData, and spawnX and spawnY must hold the
     * entry point, such as the one commitState works out.
     */
    public void initLevel() {

        try {
            // Read the collision map.
            InputStream im;
            im = getClass().getResourceAsStream("/Masks.dat");
            // Each collision map takes 512 bytes: 32 rows of 16 bytes, two 4-bit tiles per byte.
            // GameCanvas.currentMap picks the map, counting from 1.
            im.skip(512 * (GameCanvas.currentMap - 1));
            // Any read exception is ignored, leaving masks as it was.
            im.read(masks);
            im.close();
            im = null;
            System.gc();
        } catch (Exception ex) {
        }

        // *********************************************************
        // **Init actors
        // *********************************************************
        for (int i = 0; i < maxActors; i++) {
            // Marking every slot free ensures the hero, spawned next, takes slot 0. The code
            // relies on that in overlaps, commitState and the final write-back of the hero's
            // state.
            actorType[i] = emptySlot;
            actorOrder[i] = 0;
        }

        actorCount = 0;

        // Player.
        if (spawnY > 180) {
            // Near the bottom of the map, the spawn X moves right one pixel at a time while the
            // tile just left of the hero at spawnY+20 is a wall.
            while (tileAt(spawnX - 1, spawnY + 20) == tileWall) {
                spawnX++;
            }
        }
        // Near the right side, the spawn moves up one tile if a wall lies right of the hero at
        // spawnY+18.
        if (spawnX > 200) {
            if (tileAt(spawnX + 6, spawnY + 18) == tileWall) {
                spawnY -= 8;
            }
        }
        // The hero starts visible, unlike every other actor, which waits for drawActors to find it
        // on screen.
        spawnActor((byte) typeHero, (short) spawnX, (short) spawnY, (byte) 0);

        playerState = 0;
        animFrame = 0;

        // Level.
        int pos = 0;
        try {
            // Skip the sections before GameCanvas.specIndex. Each one is count*4+1 bytes long, so counts
            // of 3 and 2 put the third section at byte 13+9 = 22.
            for (int i = 0; i < GameCanvas.specIndex; i++) {
                // The loop skips specIndex sections to reach the wanted one.
                pos += (levelData[pos] * 4) + 1;
            }
            byte num = levelData[pos++];
            for (int i = 0; i < num; i++) {
                byte type = levelData[pos + i * 4];
                // The section's records fill slots 1..num in record order, which commitState
                // depends on, and terminals refer to targets by slot number. X is (column-1)*8,
                // and Y puts the sprite's bottom on the row's bottom edge. For a guard (height 25)
                // at column 5, row 10: x=32, y=88-25=63.
                spawnActor(type, (short) ((levelData[pos + i * 4 + 1] - 1) * 8), (short) ((levelData[pos + i * 4 + 2] * 8 + 8) - spriteHeights[type]), levelData[pos + i * 4 + 3]);

            }
        } catch (Exception ew) {
        }

        // Jump drift and idle timers start fresh, and frozen is cleared so guards and cameras
        // watch again.
        stepCounter = 0;
        waitTimer = 0;

        sprites[0].visible = 1;
        System.gc();
        frozen = false;
    }


    /**
     * Stores the state of the switchable actors back into levelData, moves to pendingSection and
     * works out the hero's entry position in the next section. The section lookup uses the old
     * GameCanvas.specIndex, so it has to run before GameCanvas.specIndex is reassigned.
     */
    public void commitState() {
        // The same section skip as initLevel. It finds the records that fill slots 1..num.
        int pos2 = 0;

        for (int i = 0; i < GameCanvas.specIndex; i++) {
            pos2 += (levelData[pos2] * 4) + 1;
        }
        byte num2 = levelData[pos2++];

        // Store the actors' states back into the level data.
        for (int c = 0; c < num2; c++) {
            // Record c lives in slot c+1. Lights, cameras and terminals keep their switched state
            // when the hero comes back, while motion sensors are stored as 0 and so are active
            // again on return.
            byte type2 = actorType[c + 1];
            if ((type2 == typeLight) || (type2 == typeCamera) || (type2 == typeTerminal)) {
                levelData[pos2 + c * 4 + 3] = actorDir[c + 1];
            } else if (type2 == typeMotion) {
                levelData[pos2 + c * 4 + 3] = 0;
            }
        }
        // The hero's last position becomes the spawn point for initLevel.
        GameCanvas.specIndex = pendingSection;
        spawnX = actorX[0];
        spawnY = actorY[0];

        // Wrap the hero to the opposite edge of the next section.
        if (spawnX > 232) {
            // Leaving past the right edge enters the next section at the left, and the reverse.
            // For example, x=235 becomes 3 and x=20 becomes 232. Leaving through the top enters at
            // y=224 and moves X 16 pixels away from the centre column at 112.
            spawnX = 3;
        } else if (spawnX < 24) {
            spawnX = 232;
        }
        if (spawnY > 200) {
            spawnY = 3;
        } else if (spawnY < 10) {
            spawnY = 224;
            if (spawnX < 112) {
                spawnX -= 16;
            } else {
                spawnX += 16;
            }
        }

    }

    /**
     * Allocates the actor pool and data buffers, sets the type codes and tuning constants, and
     * loads the six sprites. Sprite load exceptions are ignored.
     */
    public LevelScene() {
        sprites = new Sprite[6];
        masks = new byte[512];

        stopped = false;
        // Collision box sizes per actor type.
        spriteWidths = new byte[]{11, 10, 6, 11, 7, 16, 24};
        spriteHeights = new byte[]{23, 25, 5, 4, 8, 11, 16};
        actorOrder = new byte[maxActors];
        actorType = new byte[maxActors];
        actorX = new short[maxActors];
        actorY = new short[maxActors];
        actorState = new byte[maxActors];
        actorDir = new byte[maxActors];
        actorFlags = new int[maxActors];
        actorTimer = new byte[maxActors];
        actorFrame = new byte[maxActors];
        actorVisible = new boolean[maxActors];

        // Draw order per actor type; higher values are drawn on top.
        typePriority = new byte[]{4, 3, 2, 2, 2, 1, 0, 1, 1};
        levelData = new byte[1000];

        lastSpawned = 0;
        scratchIndex = 0;
        pendingSection = 0;
        typeHero = 0;
        typeGuard = 1;
        typeLight = 2;
        typeMotion = 3;
        typeCamera = 4;
        typeTerminal = 5;
        typeExit = 6;
        animSpeed = 2;
        fallLimit = 30;
        maxSlots = 40;
        animFrame = 0;
        upHeld = false;
        downHeld = false;
        actionHeld = false;


        stepCounter = 0;
        invulnerable = 0;
        respawnTimer = 0;
        // Length of the strike effect in ticks, copied into invulnerable by onPlayerHit.
        invulnerableTime = 60;
        scrollOffset = 0;
        shakeTimer = 0;
        playerX = 0;

        // Buffers for the 4-point sensor beam polygon drawn in drawActors.
        pathX = new int[4];
        pathY = new int[4];

        try {
            sprites[0] = new Sprite("/hero");
            sprites[1] = new Sprite("/guard");
            sprites[2] = new Sprite("/light");
            sprites[3] = new Sprite("/motion");
            sprites[4] = new Sprite("/camera");
            sprites[5] = new Sprite("/terminal");
        } catch (Exception me) {
        }

    }

    // *****************************************************
    // **Transform signed byte to int.
    // *****************************************************
    private int toUnsigned(byte newVal) {
        // Maps a signed byte to 0..255, for example -1 becomes 0x7F + 128 = 255.
        int b = newVal;
        if (newVal < 0) {
            b = (newVal & 0x7F) + 128;
        }
        return b;
    }

    // *****************************************************
    // **Spawn actor.
    // *****************************************************
    public void spawnActor(byte newType, short newX, short newY, byte newDir) {

        // Takes the first free slot and fills it. Only the hero starts visible, and a light's
        // frame starts at its parameter so a light already switched off is drawn that way.
        int i = 0;

        for (i = 0; i < maxActors; i++) {
            if (actorType[i] == emptySlot) {
                actorType[i] = newType;
                actorDir[i] = newDir;

                if (newType == typeHero) {
                    actorVisible[i] = true;
                } else {
                    actorVisible[i] = false;
                }

                actorX[i] = newX;
                actorY[i] = newY;
                actorTimer[i] = 0;
                actorFlags[i] = 0;
                if (newType == typeLight) {
                    actorState[i] = newDir;
                } else {
                    actorState[i] = 0;
                }
                actorFrame[i] = 0;
                lastSpawned = i;
                break;
            }
        }
        int in;
        // Insert after all actors of the same or lower priority.
        for (in = 0; in < actorCount; in++) {
            // The loop finds the first entry whose priority is higher than the new actor's, which
            // keeps actors of equal priority in spawn order. For example, with order terminal(1),
            // guard(3), hero(4), spawning a light(2) stops at the guard, giving terminal, light,
            // guard, hero.
            if (typePriority[actorType[i]] < typePriority[actorType[actorOrder[in]]]) {
                break;
            }
        }
        // Entries from the insertion point on shift one place right to open the gap.
        for (int j = actorCount; j > in; j--) {
            actorOrder[j] = actorOrder[j - 1];
        }

        actorOrder[in] = (byte) i;
        actorCount++;
    }


    // *****************************************************
    // **Remove actor.
    // *****************************************************
    public void removeActor(int index) {
        // index is a position in actorOrder, not a slot number. The slot is read first, then the
        // list closes the gap, then the slot is freed.
        byte newSlot = actorOrder[index];

        for (int i = index; i < actorCount - 1; i++) {
            actorOrder[i] = actorOrder[i + 1];
        }
        actorCount--;

        actorType[newSlot] = emptySlot;
    }

    // *****************************************************
    // **Update actors.
    // *****************************************************
    public void updateActors() {

        // The scroll is copied every tick, even while the strike effect pauses the rest, so
        // drawing stays in step with the scroller.
        cameraX = GameCanvas.scroller.scrollX;
        cameraY = GameCanvas.scroller.scrollY;

        // Strike effect.
        if (invulnerable > 0) {
            // While the strike effect runs, nothing moves and respawnTimer does not count, so
            // after a hit 60 paused ticks pass before the 100 grace ticks begin.
            invulnerable--;
            return;
        }

        // Respawn timer.
        if (respawnTimer > 0) {
            respawnTimer--;
        }

        // Actors are visited in draw order. The hero has the highest priority, so it is handled
        // after every other actor. Terminals and exits therefore see the hero's animFrame and
        // stepTimer as left from the previous tick.
        for (int n = 0; n < actorCount; n++) {
            byte i = actorOrder[n];
            if (actorVisible[i] == false) {
                continue;
            }
            currentType = actorType[i];

            switch (currentType) {
                case 0: { // **Hero
                    // The hero works on animFrame, stepTimer and playerX, and writes them back
                    // after the loop. Code that reverts a move sets playerX back to actorX[i].
                    animFrame = actorState[i];
                    stepTimer = actorFrame[i];
                    playerX = actorX[i];
                    int tile = tileAt(playerX + 5, actorY[i] + 12);

                    // Doorway tiles lead to another section.
                    if (tile > 5) {
                        // Tiles 6 and up are doorways, and their value minus 6 indexes the
                        // section's list of destinations. For example, tile 7 picks the second
                        // destination.
                        int des = tile - 6;
                        int pos = 0;
                        for (int a = 0; a < GameCanvas.specIndex; a++) {
                            // GameCanvas.specDoorways holds, per section, one count byte followed by
                            // count destination bytes, so this skip uses count+1 rather than the
                            // count*4+1 step that levelData needs.
                            pos += GameCanvas.specDoorways[pos] + 1;
                        }
                        // After the skip, pos points at this section's destination count and the
                        // destinations follow it.
                        byte num = GameCanvas.specDoorways[pos++];

                        if (des < num) {
                            // STATE_DOORWAY leads to commitState, which reads pendingSection. A
                            // doorway value beyond the section's count is ignored.
                            pendingSection = GameCanvas.specDoorways[pos + des];
                            GameCanvas.state = GameCanvas.STATE_DOORWAY;
                            continue;
                        }
                    }

                    switch (playerState) {
                        case 0: // **Standing / walking.
                            if (cooldown > 0) {
                                cooldown--;
                            }
                            // actorY+23 is the hero's bottom row (height 23), so this tile is the
                            // one under the feet.
                            tile = tileAt(playerX + 5, actorY[i] + 23);

                            // Nothing to stand on: start falling.
                            if ((tile != tileWall) && (tile != tilePlatform)) {
                                // A fall starts at velocity 8 with no drift. The rest of state 0
                                // still runs this tick.
                                playerState = 2;
                                moveDir = 0;
                                jumpCounter = 0;
                                velocityFixed = actorY[i] << 4;
                                direction = 1;
                                velocity = 8;
                            }
                            // The action pose ping-pongs through frames 13 to 15 in state 6.
                            // Terminals and exits react to it.
                            if (actionHeld) {
                                turnDir = 1;
                                animFrame = 0;
                                stepTimer = 0;
                                playerState = 6;
                                continue;
                            }
                            if (downHeld) {
                                playerState = 1;
                                continue;
                            }
                            // Up with no walk tries a ladder, then a ledge, then a jump. Up while
                            // walking skips straight to a jumping check with drift.
                            if (upHeld) {
                                if (walkHeld == false) {
                                    // Grab a ladder.
                                    if (tileAt(playerX + 5, actorY[i] + 21) == tileLadder) {
                                        // The hero snaps to the ladder's column. If a ladder also
                                        // lies 9 pixels left, X moves one tile left first, then
                                        // rounds down to the tile grid, then moves right if that
                                        // column has no ladder, and adds 2. For example, X=37 with
                                        // only its own column a ladder becomes 32+2=34.
                                        actorFlags[i] = 0;
                                        playerState = 3;
                                        if (tileAt(playerX - 4, actorY[i] + 21) == tileLadder) {
                                            playerX -= 8;
                                        }
                                        playerX &= 0xFFF8;
                                        if (tileAt(playerX + 5, actorY[i] + 21) != tileLadder) {
                                            playerX += 8;
                                        }
                                        playerX += 2;
                                        animFrame = 16;
                                        turnDir = 1;
                                        stepTimer = 0;
                                        continue;
                                    }
                                    // Climb onto a ledge in front.
                                    if (actorDir[i] == 1) {
                                        // A low ledge ahead (wall or platform at y+13 just past
                                        // the right edge) can be climbed only if the three points
                                        // above it hold no wall, and not if the hero's own column
                                        // holds a platform at that height. Frame 29 starts the
                                        // pull-up late in its sequence.
                                        int wallState = 0;
                                        tile = tileAt(playerX + 14, actorY[i] + 13);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX + 14, actorY[i] + 6) == tileWall) || (tileAt(playerX + 14, actorY[i] - 2) == tileWall) || (tileAt(playerX + 14, actorY[i] - 10) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if ((tile == tilePlatform) && (tileAt(playerX + 5, actorY[i] + 13) == tilePlatform)) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 9, actorY[i] + 13);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX -= 8;
                                                }
                                                playerX += 3;
                                                actorY[i] -= 4;
                                                animFrame = 29;
                                                stepTimer = 0;
                                                playerState = 5;
                                                actorFlags[i] = 0;
                                                continue;
                                            }
                                        }
                                        // A higher ledge at y+5 needs clear space up to y-18 and
                                        // starts the pull-up one frame earlier, at frame 28.
                                        wallState = 0;
                                        tile = tileAt(playerX + 14, actorY[i] + 5);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX + 14, actorY[i] - 2) == tileWall) || (tileAt(playerX + 14, actorY[i] - 10) == tileWall) || (tileAt(playerX + 14, actorY[i] - 18) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if ((tile == tilePlatform) && (tileAt(playerX + 5, actorY[i] + 5) == tilePlatform)) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 9, actorY[i] + 5);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX -= 8;
                                                }
                                                playerX += 3;
                                                actorY[i] -= 4;
                                                animFrame = 28;
                                                stepTimer = 0;
                                                playerState = 5;
                                                actorFlags[i] = 0;
                                                continue;
                                            }
                                        }
                                    } else if (actorDir[i] == 2) {
                                        int wallState = 0;
                                        tile = tileAt(playerX - 2, actorY[i] + 13);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX - 2, actorY[i] + 6) == tileWall) || (tileAt(playerX - 2, actorY[i] - 2) == tileWall) || (tileAt(playerX - 2, actorY[i] - 10) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if ((tile == tilePlatform) && (tileAt(playerX + 5, actorY[i] + 13) == tilePlatform)) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 2, actorY[i] + 13);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX += 8;
                                                }
                                                actorY[i] -= 4;
                                                animFrame = 29;
                                                stepTimer = 0;
                                                playerState = 5;
                                                // The mirrored flip goes with facing direction 2.
                                                actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                                continue;
                                            }
                                        }
                                        wallState = 0;
                                        tile = tileAt(playerX - 2, actorY[i] + 5);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX - 2, actorY[i] - 2) == tileWall) || (tileAt(playerX - 2, actorY[i] - 10) == tileWall) || (tileAt(playerX - 2, actorY[i] - 18) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if ((tile == tilePlatform) && (tileAt(playerX + 5, actorY[i] + 5) == tilePlatform)) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 2, actorY[i] + 5);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX += 8;
                                                }
                                                playerX -= 2;
                                                actorY[i] -= 4;
                                                animFrame = 28;
                                                stepTimer = 0;
                                                playerState = 5;
                                                actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                                continue;
                                            }
                                        }
                                    }
                                }
                                // A jump starts at velocity 30 and rises by 28, 26, ... 2
                                // sixteenths per tick, about 13 pixels over 14 ticks, before it
                                // turns into a fall. cooldown blocks this for 16 ticks after a
                                // landing.
                                if (cooldown == 0) {
                                    // Jumping.
                                    playerState = 2;
                                    jumpCounter = 0;
                                    velocityFixed = actorY[i] << 4;
                                    direction = -1;
                                    velocity = 30;

                                    // A jump taken while walkHeld is set keeps the facing
                                    // direction as its horizontal drift.
                                    if (walkHeld) {
                                        // Drift follows the facing direction, 1 for right and 2
                                        // (any non-1 value) for left.
                                        moveDir = actorDir[i];
                                    } else {
                                        moveDir = 0;
                                    }
                                    animFrame = 1;
                                    stepTimer = 0;
                                    stepCounter = 0;
                                    continue;
                                }
                            }

                            // **Walking.
                            if (walkHeld) {
                                // Walking moves 1 pixel per tick. A wall at chest (y+14) or head
                                // (y+6) height undoes the step, and a wall only at y+22 lifts the
                                // hero one tile.
                                if (actorDir[i] == 1) {
                                    playerX += 1;
                                    actorFlags[i] = 0;
                                } else if (actorDir[i] == 2) {
                                    playerX -= 1;
                                    actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                }
                                if ((tileAt(playerX + 5, actorY[i] + 14) != tileWall) && (tileAt(playerX + 5, actorY[i] + 6) != tileWall)) {
                                    // Step up onto a single block.
                                    if (tileAt(playerX + 5, actorY[i] + 22) == tileWall) {
                                        actorY[i] -= 8;
                                    }

                                    // Walk frames cycle through 1..10, one step every animSpeed+1
                                    // = 3 ticks.
                                    stepTimer++;
                                    if (stepTimer > animSpeed) {
                                        stepTimer = 0;
                                        animFrame++;
                                        if (animFrame > 10) {
                                            animFrame = 1;
                                        }
                                    }
                                } else {
                                    // Stop walk
                                    playerX = actorX[i];
                                    animFrame = 0;
                                    waitTimer = 0;
                                }
                            } else {
                                // **Idle animation.
                                if ((animFrame == 0) || (animFrame == 13)) {
                                    // After 91 still ticks on frame 0, frame 13 shows for 21
                                    // ticks, then frame 0 returns.
                                    waitTimer++;
                                    if ((animFrame == 0) && (waitTimer > 90)) {
                                        animFrame = 13;
                                        waitTimer = 0;
                                    } else if ((animFrame == 13) && (waitTimer > 20)) {
                                        animFrame = 0;
                                        waitTimer = 0;
                                    }
                                } else {
                                    animFrame = 0;
                                }
                            }
                            continue;

                        // Frames 19 and 20 form the crouch. Releasing downHeld plays them back to
                        // frame 0 and returns to state 0, one frame per animSpeed+1 ticks.
                        case 1: // **Crouching; climbs down a ladder below.
                            // A hard landing also enters this state, with frame 20 and stepTimer
                            // -8, so getting up takes 11 ticks to reach frame 19 and 3 more to
                            // reach frame 0.
                            if (downHeld == false) {
                                if (animFrame != 0) {
                                    stepTimer++;
                                    if (stepTimer > animSpeed) {
                                        stepTimer = 0;

                                        if (animFrame != 19) {
                                            animFrame = 19;
                                        } else {
                                            animFrame = 0;
                                            playerState = 0;
                                        }
                                    }
                                } else {
                                    playerState = 0;
                                }
                            } else {
                                // Holding down steps to frame 19 and then 20, 3 ticks each, and
                                // then tries the ladder one tile below the feet.
                                if (animFrame != 20) {
                                    stepTimer++;
                                    if (stepTimer > animSpeed) {
                                        stepTimer = 0;
                                        if (animFrame != 19) {
                                            animFrame = 19;
                                        } else {
                                            animFrame++;
                                        }
                                    }
                                } else {
                                    // The ladder snap matches the one for climbing up, but it
                                    // tests y+31, one tile under the feet, and the hero drops 10
                                    // pixels onto it with the downward step direction.
                                    if (tileAt(playerX + 5, actorY[i] + 31) == tileLadder) {
                                        actorFlags[i] = 0;
                                        playerState = 3;
                                        if (tileAt(playerX - 4, actorY[i] + 31) == tileLadder) {
                                            playerX -= 8;
                                        }
                                        playerX &= 0xFFF8;
                                        if (tileAt(playerX + 5, actorY[i] + 31) != tileLadder) {
                                            playerX += 8;
                                        }
                                        playerX += 2;
                                        actorY[i] += 10;
                                        animFrame = 17;
                                        turnDir = -1;
                                        stepTimer = 0;
                                    }
                                }
                            }
                            continue;

                        case 2: // **Jumping.
                            // Set when the falling step loop finds ground, so a landing can happen
                            // even when the feet end deeper than 3 pixels into the tile.
                            int floorFound = 0;
                            if (direction > 0) {
                                // **Falling.
                                if (moveDir == 0) {
                                    // A fall with no drift holds frame 21. With drift, frames
                                    // advance every 7 ticks, and drift stops once the frame passes
                                    // 6.
                                    animFrame = 21;
                                } else {
                                    stepTimer++;
                                    if (stepTimer > 6) {
                                        stepTimer = 0;
                                        animFrame++;
                                        if (animFrame > 6) {
                                            moveDir = 0;
                                        }
                                    }
                                }
                                // Gravity adds 2 before the move, so a fall from rest at velocity
                                // 8 moves 10/16 pixel on the first tick.
                                velocity += 2;

                                velocityFixed += velocity;
                                newY = (short) (velocityFixed >> 4);
                                // Move in small steps so fast falls do not pass through floors.
                                if ((newY - actorY[i]) > 4) {
                                    // A move of more than 4 pixels is tested every 4 pixels and
                                    // then at the exact target. For example, y=100 with newY=110
                                    // tests y=104, 108 and 110, and stops at the first one with
                                    // ground under the feet.
                                    for (short in = (short) (actorY[i] + 4); in < (newY + 5); in = (short) (in + 4)) {
                                        if (in < newY) {
                                            actorY[i] = in;
                                        } else {
                                            actorY[i] = newY;
                                        }
                                        tile = tileAt(actorX[i] + 5, actorY[i] + 23);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            floorFound = 1;
                                            break;
                                        }
                                    }
                                } else {
                                    actorY[i] = newY;
                                }
                            } else {
                                // **Rising.
                                if (moveDir == 0) {
                                    // With no drift the rising hero switches to frame 21 after 4
                                    // ticks. With drift it plays frames 1 to 2.
                                    if (animFrame != 21) {
                                        stepTimer++;
                                        if (stepTimer > 3) {
                                            stepTimer = 0;
                                            animFrame = 21;
                                        }
                                    }
                                } else {
                                    if (animFrame < 2) {
                                        stepTimer++;
                                        if (((animFrame == 1) && (stepTimer > 3)) || (stepTimer > 6)) {
                                            stepTimer = 0;
                                            animFrame++;
                                        }
                                    }
                                }
                                // Rising is the reverse of falling: velocity shrinks by 2 each
                                // tick and is subtracted from the fixed Y.
                                velocity -= 2;
                                velocityFixed -= velocity;
                                newY = (short) (velocityFixed >> 4);
                                actorY[i] = newY;
                                // Head hits a ceiling.
                                if (tileAt(actorX[i] + 5, actorY[i] + 2) == tileWall) {
                                    // A ceiling at head height ends the rise at once and keeps
                                    // half the remaining speed as the starting fall speed.
                                    direction = 1;
                                    velocity = velocity >> 1;
                                    if (moveDir != 0) {
                                        animFrame = 5;
                                    }
                                    stepTimer = 0;
                                }
                                // Past the apex velocity turns negative. It is mirrored to a small
                                // positive fall speed and the phase switches to falling.
                                if (velocity < 0) {
                                    velocity *= -1;
                                    direction = 1;
                                    animFrame = 5;
                                }
                            }

                            // Air Control
                            if (upHeld) {
                                // In the air, up grabs a ladder, a wire just above the head, or a
                                // ledge, checked in that order.
                                if (walkHeld == false) {
                                    if (tileAt(playerX + 5, actorY[i] + 21) == tileLadder) {
                                        actorFlags[i] = 0;
                                        playerState = 3;
                                        if (tileAt(playerX - 4, actorY[i] + 21) == tileLadder) {
                                            playerX -= 8;
                                        }
                                        playerX &= 0xFFF8;
                                        if (tileAt(playerX + 5, actorY[i] + 21) != tileLadder) {
                                            playerX += 8;
                                        }
                                        playerX += 2;
                                        animFrame = 16;
                                        turnDir = 1;
                                        stepTimer = 0;
                                        continue;
                                    }
                                }
                                // **Grab a wire.
                                tile = tileAt(playerX + 5, actorY[i] - 3);
                                // The hero hangs with Y snapped to the wire's tile row plus 4. If
                                // the snapped row has no wire, the row above is used.
                                if (tile == tileWire) {
                                    playerState = 4;
                                    actorY[i] &= 0xFFF8;
                                    if (tileAt(playerX + 5, actorY[i]) != tileWire) {
                                        actorY[i] -= 8;
                                    }
                                    actorY[i] += 4;
                                    animFrame = 22;
                                    stepTimer = 0;
                                    turnDir = 1;
                                    continue;
                                }

                                // **Grab a ledge.
                                if ((moveDir == 0) && ((actorY[i] - 2) & 7) < 3) {
                                    // Ledges are caught only with no drift and when (y-2) sits in
                                    // the top 3 pixels of a tile. y=58 gives 56&7=0 and can catch,
                                    // while y=62 gives 4 and cannot.
                                    if (actorDir[i] == 1) {
                                        int wallState = 0;
                                        tile = tileAt(playerX + 14, actorY[i] - 2);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX + 14, actorY[i] - 9) == tileWall) || (tileAt(playerX + 14, actorY[i] - 17) == tileWall) || (tileAt(playerX + 14, actorY[i] - 25) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if (tileAt(playerX + 5, actorY[i] - 2) == tile) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                actorY[i] &= 0xFFF8;
                                                actorY[i] += 8;
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 9, actorY[i] - 2);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX -= 8;
                                                }
                                                playerX += 4;
                                                actorY[i] -= 6;
                                                animFrame = 26;
                                                stepTimer = 0;
                                                playerState = 5;
                                                actorFlags[i] = 0;
                                                continue;
                                            }
                                        } else if (tileAt(playerX - 2, actorY[i] - 2) == tileWall) {
                                            actorDir[i] = 2;
                                            actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                        }
                                    } else if (actorDir[i] == 2) {
                                        int wallState = 0;
                                        tile = tileAt(playerX - 2, actorY[i] - 2);
                                        if ((tile == tileWall) || (tile == tilePlatform)) {
                                            wallState = 1;
                                            if ((tileAt(playerX - 2, actorY[i] - 9) == tileWall) || (tileAt(playerX - 2, actorY[i] - 17) == tileWall) || (tileAt(playerX - 2, actorY[i] - 25) == tileWall)) {
                                                wallState = 0;
                                            }
                                            if (tileAt(playerX + 5, actorY[i] - 2) == tile) {
                                                wallState = 0;
                                            }
                                            if (wallState == 1) {
                                                actorY[i] &= 0xFFF8;
                                                actorY[i] += 8;
                                                playerX &= 0xFFF8;
                                                tile = tileAt(playerX + 2, actorY[i] - 2);
                                                if ((tile == tileWall) || (tile == tilePlatform)) {
                                                    playerX += 8;
                                                }
                                                playerX -= 2;
                                                actorY[i] -= 6;
                                                animFrame = 26;
                                                stepTimer = 0;
                                                playerState = 5;
                                                actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                                continue;
                                            }
                                        } else if (tileAt(playerX + 14, actorY[i] - 2) == tileWall) {
                                            actorDir[i] = 1;
                                            actorFlags[i] = 0;
                                        }
                                    }
                                }
                            }

                            // **Horizontal movement
                            if (moveDir == 0) {
                                // With no drift, walk only turns the sprite. Drift moves 1 pixel
                                // per tick in its own direction.
                                if (walkHeld) {
                                    if (actorDir[i] == 1) {
                                        actorFlags[i] = 0;
                                    } else if (actorDir[i] == 2) {
                                        actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                    }
                                }
                            } else if (moveDir == 1) {
                                actorFlags[i] = 0;
                                playerX += 1;
                            } else {
                                actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                playerX -= 1;
                            }
                            // Slow air control.
                            if (walkHeld) {
                                // Horizontal drift while walkHeld is set: one extra pixel every
                                // fourth frame.
                                stepCounter++;

                                // With walk held, the hero also drifts 1 pixel every fourth tick,
                                // on top of any jump drift.
                                if (stepCounter > 3) {
                                    stepCounter = 0;
                                    if (actorDir[i] == 1) {
                                        playerX += 1;
                                    } else if (actorDir[i] == 2) {
                                        playerX -= 1;
                                    }
                                }
                            }

                            // **Wall collision.
                            if ((tileAt(playerX + 5, actorY[i] + 21) == tileWall) || (tileAt(playerX + 5, actorY[i] + 14) == tileWall) || (tileAt(playerX + 5, actorY[i] + 6) == tileWall)) {
                                // A wall at feet, chest or head height undoes this tick's
                                // horizontal move and stops the drift.
                                playerX = actorX[i];
                                moveDir = 0;
                            }

                            // **Ground collision.
                            if (direction > 0) {
                                // Landing needs a wall or platform under the feet, and either the
                                // feet in the top half of that tile or ground found by the step
                                // loop. Feet deeper in the tile let the fall go on.
                                int feet = actorY[i] + 23;
                                tile = tileAt(playerX + 5, feet);
                                if (((tile != tileWall) && (tile != tilePlatform)) || (((feet & 7) > 3) && (floorFound == 0))) {
                                    continue;
                                }
                                // **Land on platform.
                                actorY[i] = (short) ((feet & 0xFFF8) - 23);

                                // cooldown = 16 blocks an immediate jump after landing.
                                cooldown = 16;
                                playerState = 0;
                                // Velocity passes 54 on the 24th tick of a fall that began at 8.
                                // Such a landing vibrates and drops into the crouch with a longer
                                // get-up.
                                if (velocity > 54) {
                                    // Hard landing.
                                    GameCanvas.sound.vibrate(60, 400L);
                                    playerState = 1;
                                    cooldown = 15;
                                    stepTimer = -8;
                                    animFrame = 20;
                                }
                            }
                            continue;

                        case 3: // **Climbing a ladder.
                            // Walk lets go of the ladder and starts a fall from rest.
                            if (walkHeld) {
                                playerState = 2;
                                moveDir = 0;
                                jumpCounter = 0;
                                velocityFixed = actorY[i] << 4;
                                direction = 1;
                                velocity = 8;
                            }
                            // Frames ping-pong between 16 and 18 every 4 ticks, and each return to
                            // 17 climbs 4 pixels, so the hero climbs 4 pixels every 8 ticks.
                            if (upHeld) {
                                stepTimer++;
                                if (stepTimer > 3) {
                                    stepTimer = 0;
                                    animFrame += turnDir;
                                    if ((animFrame < 16) || (animFrame > 18)) {
                                        animFrame = 17;
                                        turnDir *= -1;
                                    }
                                    if (animFrame != 17) {
                                        turnDir *= -1;
                                    } else {
                                        actorY[i] -= 4;
                                        // Top of the ladder reached.
                                        if (tileAt(playerX + 5, actorY[i] + 20) != tileLadder) {
                                            // With no ladder under the head, the hero ends in the
                                            // crouch at the top with feet snapped to the tile edge
                                            // above the ladder.
                                            playerState = 1;
                                            cooldown = 15;
                                            stepTimer = 0;
                                            animFrame = 20;
                                            int feet = (actorY[i] + 23) & 0xFFF8;
                                            if (tileAt(playerX + 5, feet) == tileLadder) {
                                                feet -= 8;
                                            }
                                            actorY[i] = (short) (feet - 23);
                                            continue;
                                        }
                                    }
                                }
                            }
                            // Climbing down runs the same frame cycle backwards, moving 4 pixels
                            // on each frame other than 17.
                            if (downHeld) {
                                stepTimer++;
                                if (stepTimer > 3) {
                                    stepTimer = 0;
                                    animFrame -= turnDir;
                                    if ((animFrame < 16) || (animFrame > 18)) {
                                        animFrame = 17;
                                        turnDir *= -1;
                                    }
                                    if (animFrame != 17) {
                                        turnDir *= -1;
                                        actorY[i] += 4;
                                        // Bottom of the ladder reached.
                                        if (tileAt(playerX + 5, actorY[i] + 23) != tileLadder) {
                                            // With no ladder under the feet, the last step is
                                            // undone and the hero stands with feet snapped to the
                                            // tile grid, one tile lower if that tile is still a
                                            // ladder.
                                            playerState = 0;
                                            stepTimer = 0;
                                            animFrame = 0;
                                            actorY[i] -= 4;
                                            int feet = (actorY[i] + 23) & 0xFFF8;
                                            if (tileAt(playerX + 5, feet) == tileLadder) {
                                                feet += 8;
                                            }
                                            actorY[i] = (short) (feet - 23);
                                        }
                                    }
                                }
                            }
                            continue;

                        case 4: // **Hanging on a wire.
                            // Down lets go of the wire and starts a fall from rest.
                            if (downHeld) {
                                playerState = 2;
                                moveDir = 0;
                                jumpCounter = 0;
                                velocityFixed = actorY[i] << 4;
                                direction = 1;
                                velocity = 8;
                                continue;
                            } else if (upHeld) {
                                int wallState = 0;

                                // Up pulls onto a ledge at head height just past the hand, using
                                // the same clear-space and own-column checks as the jump ledge
                                // grab, and starts at the grab frame 26.
                                if (actorDir[i] == 1) {
                                    tile = tileAt(playerX + 15, actorY[i] - 3);
                                    if ((tile == tileWall) || (tile == tilePlatform)) {
                                        wallState = 1;
                                        if ((tileAt(playerX + 15, actorY[i] - 10) == tileWall) || (tileAt(playerX + 15, actorY[i] - 18) == tileWall) || (tileAt(playerX + 15, actorY[i] - 26) == tileWall)) {
                                            wallState = 0;
                                        }
                                        if (tileAt(playerX + 5, actorY[i] - 3) == tile) {
                                            wallState = 0;
                                        }

                                        if (wallState == 1) {
                                            actorY[i] &= 0xFFF8;
                                            actorY[i] += 8;
                                            playerX &= 0xFFF8;
                                            tile = tileAt(playerX + 9, actorY[i] - 3);
                                            if ((tile == tileWall) || (tile == tilePlatform)) {
                                                playerX -= 8;
                                            }
                                            playerX += 4;
                                            actorY[i] -= 7;
                                            animFrame = 26;
                                            stepTimer = 0;
                                            playerState = 5;
                                            actorFlags[i] = 0;
                                            continue;
                                        }
                                    }
                                } else if (actorDir[i] == 2) {
                                    tile = tileAt(playerX - 3, actorY[i] - 3);
                                    if ((tile == tileWall) || (tile == tilePlatform)) {
                                        wallState = 1;
                                        if ((tileAt(playerX - 3, actorY[i] - 10) == tileWall) || (tileAt(playerX - 3, actorY[i] - 18) == tileWall) || (tileAt(playerX - 3, actorY[i] - 26) == tileWall)) {
                                            wallState = 0;
                                        }
                                        if (tileAt(playerX + 5, actorY[i] - 3) == tile) {
                                            wallState = 0;
                                        }

                                        if (wallState == 1) {
                                            actorY[i] &= 0xFFF8;
                                            actorY[i] += 8;
                                            playerX &= 0xFFF8;
                                            tile = tileAt(playerX + 2, actorY[i] - 3);
                                            if ((tile == tileWall) || (tile == tilePlatform)) {
                                                playerX += 8;
                                            }
                                            actorY[i] -= 7;
                                            playerX -= 1;
                                            animFrame = 26;
                                            stepTimer = 0;
                                            playerState = 5;
                                            actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                            continue;
                                        }
                                    }
                                }
                            }

                            // Moving along the wire plays frames 23 to 25 and back. Only the
                            // backward steps move: 3 pixels on reaching 24 and 2 on reaching 23,
                            // so each 20-tick cycle covers 5 pixels.
                            if (walkHeld) {
                                if (animFrame == 22) {
                                    animFrame = 23;
                                }

                                stepTimer++;
                                if (stepTimer > 4) {
                                    stepTimer = 0;
                                    animFrame += turnDir;
                                    int step = 0;
                                    if (turnDir == -1) {
                                        if (animFrame == 24) {
                                            step = 3;
                                        } else {
                                            step = 2;
                                        }
                                    }
                                    if (actorDir[i] == 1) {
                                        playerX += step;
                                        actorFlags[i] = 0;
                                    } else if (actorDir[i] == 2) {
                                        playerX -= step;
                                        actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                    }

                                    if ((animFrame >= 25) || (animFrame <= 23)) {
                                        turnDir *= -1;
                                    }

                                    // Stop at the end of the wire.
                                    if (actorDir[i] == 1) {
                                        // The next tile ahead on the hand row must still be wire,
                                        // or the move is undone and the hero returns to the
                                        // hanging frame 22.
                                        if (tileAt(playerX + 9, actorY[i]) != tileWire) {
                                            playerX = actorX[i];
                                            animFrame = 22;
                                        }
                                    } else if (actorDir[i] == 2) {
                                        if (tileAt(playerX + 2, actorY[i]) != tileWire) {
                                            playerX = actorX[i];
                                            animFrame = 22;
                                        }
                                    }
                                }
                            } else {
                                animFrame = 22;
                                turnDir = 1;
                            }
                            continue;

                        // Frame 26 is the grab and frame 27 is the hang. At frame 27, downHeld
                        // drops the hero. Otherwise it stays at least until stepTimer passes 10,
                        // then waits for upHeld.
                        case 5: // **Pulling up onto a ledge.
                            // Each frame after the hang adjusts the body: frame 27 lowers 2, frame
                            // 28 raises 7, frame 29 raises 8, and frame 30 moves 12 right or 10
                            // left. Entering at 28 or 29 skips the earlier lifts.
                            stepTimer++;
                            if (stepTimer > 5) {
                                if (animFrame == 27) {
                                    if (downHeld) {
                                        playerState = 2;
                                        moveDir = 0;
                                        jumpCounter = 0;
                                        velocityFixed = actorY[i] << 4;
                                        direction = 1;
                                        velocity = 8;
                                        continue;
                                    }
                                    if (stepTimer <= 10) {
                                        continue;
                                    }
                                    // Hang until up is pressed.
                                    if (!upHeld) {
                                        stepTimer = 11;
                                        continue;
                                    }
                                }

                                stepTimer = 0;
                                animFrame += 1;
                                if (animFrame == 27) {
                                    actorY[i] += 2;
                                }
                                if (animFrame == 28) {
                                    actorY[i] -= 7;
                                }
                                if (animFrame == 29) {
                                    actorY[i] -= 8;
                                }
                                if (animFrame == 30) {
                                    if (actorFlags[i] == 0) {
                                        playerX += 12;
                                    } else {
                                        playerX -= 10;
                                    }
                                }
                                // Past frame 30 the hero lands in the crouch. Feet are snapped to
                                // the tile edge 6 pixels up, and one tile higher if that tile is a
                                // ladder.
                                if (animFrame > 30) {
                                    playerState = 1;
                                    stepTimer = 0;
                                    animFrame = 20;
                                    int feet = actorY[i] + 23;
                                    feet -= 6;
                                    feet &= 0xFFF8;
                                    if (tileAt(playerX + 5, feet) == tileLadder) {
                                        feet -= 8;
                                    }
                                    actorY[i] = (short) (feet - 23);
                                }
                            }
                            continue;

                        case 6: // **Action.
                            // Every 5 ticks the frame steps 0, then 13 (jumping over 1 to 12), 14,
                            // 15, then back 14, 13, 12, which ends the action in state 0 at frame
                            // 0.
                            stepTimer++;
                            if (stepTimer > 4) {
                                stepTimer = 0;
                                animFrame += turnDir;
                                if (animFrame == 1) {
                                    animFrame = 13;
                                }
                                if (animFrame == 15) {
                                    turnDir *= -1;
                                }
                                if (animFrame == 12) {
                                    animFrame = 0;
                                    playerState = 0;
                                }
                            }
                            continue;
                    }
                    break;
                }

                case 1: // **Guard, handled after the switch.
                    break;

                case 2: // **Light
                    // An active light checks the hero's overlap with its own box every 6th tick.
                    if (actorDir[i] == 0) {
                        actorTimer[i]++;
                        if (actorTimer[i] > 5) {
                            actorTimer[i] = 0;
                            // Collision.
                            if (overlaps(actorX[i], actorX[i] + spriteWidths[currentType], actorY[i], actorY[i] + spriteHeights[currentType])) {
                                onPlayerHit();
                            }
                        }
                    }
                    continue;

                case 3: // **Motion sensor
                    // An active sensor watches a box 11 pixels wide and 20 tall above itself every
                    // 6th tick, and resets its frame so the beam shows.
                    if (actorDir[i] == 0) {
                        actorTimer[i]++;
                        if (actorTimer[i] > 5) {
                            actorState[i] = 0;
                            actorTimer[i] = 0;
                            if (overlaps(actorX[i], actorX[i] + 11, actorY[i] - 20, actorY[i])) {
                                onPlayerHit();
                            }
                        }
                        continue;
                    }
                    // Disabled: count down until it switches back on.
                    actorTimer[i]++;
                    // A value of 30 from a terminal counts down one step every 14 ticks, so the
                    // sensor stays off for 420 visible ticks.
                    if (actorTimer[i] > 13) {
                        actorTimer[i] = 0;
                        actorDir[i]--;
                    }
                    continue;

                case 4: // **Camera
                    // A camera with actorDir 0 is active. It checks every 8th tick a box 10..20
                    // pixels right of itself, or 7..17 pixels left when flipped, 13..30 pixels
                    // below its top.
                    if (actorDir[i] == 0) {
                        actorTimer[i]++;
                        if (actorTimer[i] > 7) {
                            actorTimer[i] = 0;
                            int behavior = 1;

                            if (!frozen) {
                                if (actorFlags[i] == 0) {
                                    if (overlaps(actorX[i] + 10, actorX[i] + 20, actorY[i] + 13, actorY[i] + 30)) {
                                        onPlayerHit();
                                        behavior = 0;
                                    }
                                } else if (overlaps(actorX[i] - 17, actorX[i] - 7, actorY[i] + 13, actorY[i] + 30)) {
                                    onPlayerHit();
                                    behavior = 0;
                                }
                            }

                            // Only checks that find nothing count toward the sweep, so seeing the
                            // hero holds the camera on that side.
                            if (behavior == 1) {
                                actorFrame[i]++;
                            }

                            // Turn to the other side.
                            if (actorFrame[i] > 7) {
                                // After 8 checks without a detection, about 64 ticks, the camera
                                // turns to watch the other side.
                                actorFrame[i] = 0;

                                if (actorFlags[i] == 0) {
                                    actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                                    continue;
                                }
                                actorFlags[i] = 0;
                            }
                        }
                    }
                    continue;

                case 5: // **Terminal
                    // A terminal with a target blinks through frames 0..2, one step every 3 ticks.
                    // A used one shows frame 0.
                    if (actorDir[i] == 0) {
                        actorState[i] = 0;
                    } else {
                        actorFrame[i]++;
                        if (actorFrame[i] > 2) {
                            actorState[i]++;
                            actorFrame[i] = 0;
                            if (actorState[i] > 2) {
                                actorState[i] = 0;
                            }
                        }
                    }
                    // Used by the hero's action.
                    if ((playerState == 6) && (actorDir[i] != 0) && (animFrame == 15) && (stepTimer == 2)
                            && overlaps(actorX[i], actorX[i] + spriteWidths[currentType], actorY[i], actorY[i] + spriteHeights[currentType])) {
                        // This runs on the one tick of each hero action with frame 15 and
                        // stepTimer 2, when the hero overlaps a terminal that still has a target.
                        // Each branch shows a message and clears or keeps the target.
                        GameCanvas.state = GameCanvas.STATE_MESSAGE;
                        GameCanvas.phaseTimer = 0;
                        GameCanvas.sound.playSound(1);
                        // Values below 50 point at another actor to switch off.
                        if (actorDir[i] < 50) {
                            // Values 1..49 are slot numbers, and slot k holds the k-th record of
                            // the section. A light goes dark (frame 1) and a camera stops
                            // watching, and both terminals are used up.
                            GameCanvas.messageLines[1] = GameCanvas.texts[0];
                            byte target = actorType[actorDir[i]];
                            if (target == typeLight) {
                                GameCanvas.messageLines[0] = GameCanvas.texts[1];
                                actorDir[actorDir[i]] = 1;
                                actorState[actorDir[i]] = 1;
                                actorDir[i] = 0;
                                GameCanvas.switchCount++;
                            }
                            if (target == typeMotion) {
                                GameCanvas.messageLines[1] = GameCanvas.texts[2];
                                GameCanvas.messageLines[0] = GameCanvas.texts[3];
                                // The terminal is not cleared here, so it can silence the sensor
                                // again. switchCount only counts the use when the sensor was
                                // active.
                                if (actorDir[actorDir[i]] == 0) {
                                    GameCanvas.switchCount++;
                                }
                                actorDir[actorDir[i]] = 30;
                                actorState[actorDir[i]] = 1;
                            }
                            if (target == typeCamera) {
                                GameCanvas.messageLines[0] = GameCanvas.texts[4];
                                actorDir[actorDir[i]] = 1;
                                actorDir[i] = 0;
                                GameCanvas.switchCount++;
                            }
                            continue;
                        }
                        // Values 50..99 arm entry actorDir-50 of GameCanvas.alarmArmed and use the
                        // terminal up.
                        if (actorDir[i] < 100) {
                            GameCanvas.messageLines[0] = GameCanvas.texts[5];
                            GameCanvas.messageLines[1] = GameCanvas.texts[6];
                            GameCanvas.alarmArmed[actorDir[i] - 50] = true;
                            actorDir[i] = 0;
                            GameCanvas.alarmCount++;
                            continue;
                        }
                        // Prize.
                        GameCanvas.prizeCount++;
                        // Values of 100 and up are prizes and mark entry actorDir-100 of
                        // GameCanvas.stageDone. The message changes once prizeCount reaches
                        // bonusCount.
                        if (GameCanvas.prizeCount >= bonusCount) {
                            GameCanvas.messageLines[0] = GameCanvas.texts[73];
                            GameCanvas.messageLines[1] = GameCanvas.texts[74];
                        } else {
                            GameCanvas.messageLines[0] = GameCanvas.texts[7];
                            GameCanvas.messageLines[1] = GameCanvas.texts[8];
                        }
                        GameCanvas.stageDone[actorDir[i] - 100] = true;
                        actorDir[i] = 0;
                    }
                    continue;

                case 6: // **Exit
                    // The exit reacts on the same action tick as a terminal, and counts the prizes
                    // marked in stageDone entries 0..9.
                    if ((playerState == 6) && (animFrame == 15) && (stepTimer == 2)
                            && overlaps(actorX[i], actorX[i] + spriteWidths[currentType], actorY[i], actorY[i] + spriteHeights[currentType])) {
                        GameCanvas.sound.playSound(1);
                        int j = 0;
                        for (int k = 0; k < 10; k++) {
                            if (GameCanvas.stageDone[k]) {
                                j++;
                            }
                        }

                        GameCanvas.phaseTimer = 0;
                        GameCanvas.frameTimer2 = 0;

                        // Not enough prizes collected yet.
                        if (j < actorDir[i]) {
                            // Fewer prizes than the exit's parameter shows a message with the
                            // required number in place of the code puzzle.
                            GameCanvas.state = GameCanvas.STATE_MESSAGE;
                            GameCanvas.messageLines[0] = GameCanvas.texts[66];
                            GameCanvas.messageLines[1] = actorDir[i] + GameCanvas.texts[67];
                            continue;
                        }
                        // Starts the code puzzle. Difficulty rises every second level: level 5
                        // gives difficulty 3, so zoneHalf is 26 and zoneSize is 17.
                        GameCanvas.state = GameCanvas.STATE_CODE;
                        GameCanvas.difficulty = 1 + levelNumber / 2;
                        GameCanvas.markerSpeed = 2;
                        GameCanvas.missed = false;
                        GameCanvas.inputLocked = false;
                        GameCanvas.zoneHalf = 20 + GameCanvas.difficulty * 2;
                        GameCanvas.zoneSize = 20 - GameCanvas.difficulty;
                        // Java's % keeps the sign of nextInt(), so zoneOffset lies between
                        // -(zoneHalf-1) and zoneHalf-1.
                        GameCanvas.zoneOffset = GameCanvas.random.nextInt() % GameCanvas.zoneHalf;
                        GameCanvas.zoneDrift = 1;
                        GameCanvas.sweep = 0;
                    }
                    continue;

                default:
                    continue;
            }

            // *********************************************************
            // **Guard patrol.
            // *********************************************************
            stopped = false;

            // Guard walk frames are 2..5, so any lower state is raised to the standing frame 2.
            if (actorState[i] < 2) {
                actorState[i] = 2;
            }
            // A walking guard takes one 2-pixel step every 7 ticks. actorTimer counts those steps,
            // and at 42 the guard stands still until it turns.
            if ((frozen == false) && (actorTimer[i] < 42)) {
                actorFrame[i]++;
                if (actorFrame[i] > 6) {
                    actorFrame[i] = 0;
                    if (actorDir[i] != 0) {
                        actorState[i]++;
                        if (actorState[i] > 5) {
                            actorState[i] = 2;
                        }
                        actorX[i] += 2 * actorDir[i];
                        if (actorDir[i] < 0) {
                            actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                        } else {
                            actorFlags[i] = 0;
                        }
                    }

                    actorTimer[i]++;
                    // No floor ahead.
                    int below = tileAt(actorX[i] + 5, actorY[i] + 25);
                    // The floor test at y+25 is the guard's bottom row (height 25). It runs after
                    // the step, so a guard reaching an edge turns on the same tick.
                    if ((below != tilePlatform) && (below != tileWall)) {
                        stopped = true;
                    }

                    // Wall collision.
                    if (stopped == false) {
                        if ((tileAt(actorX[i] + 5, actorY[i] + 16) == tileWall) || (tileAt(actorX[i] + 5, actorY[i] + 8) == tileWall)) {
                            stopped = true;
                        } else if (tileAt(actorX[i] + 5, actorY[i] + 23) == tileWall) {
                            // Step up.
                            actorY[i] -= 8;
                        }
                    }
                }
            } else {
                actorState[i] = 2;
            }
            // Turn around when blocked, or now and then after a long walk.
            if ((actorTimer[i] > 40) || stopped) {
                // A blocked guard turns at once. After more than 40 steps it turns on any tick
                // where GameCanvas.random(220) returns 12. Turning resets the step count and flips
                // both the sprite and the step direction.
                if (stopped || (GameCanvas.random(220) == 12)) {
                    actorTimer[i] = 0;
                    if (actorFlags[i] == 0) {
                        actorFlags[i] = DirectGraphics.FLIP_HORIZONTAL;
                    } else {
                        actorFlags[i] = 0;
                    }
                    actorDir[i] *= -1;
                }
            }

            // Line of sight.
            if (frozen == false) {
                // The sight box reaches 40 pixels ahead, from y+2 to y+17, the same area as the
                // view cone in drawActors. A guard with actorDir 0 looks left.
                if (actorDir[i] > 0) {
                    if (overlaps(actorX[i] + 5, actorX[i] + 45, actorY[i] + 2, actorY[i] + 17)) {
                        onPlayerHit();
                    }
                } else {
                    if (overlaps(actorX[i] - 40, actorX[i], actorY[i] + 2, actorY[i] + 17)) {
                        onPlayerHit();
                    }
                }
            }
        }

        // Update hero animations
        actorState[0] = (byte) animFrame;
        // The hero's working state goes back into slot 0. These lines are skipped only on the
        // early return during the strike effect.
        actorFrame[0] = (byte) stepTimer;
        actorX[0] = (short) playerX;
    }

    // *****************************************************
    // **Check hero-enemy collision.
    // *****************************************************
    boolean overlaps(int left, int right, int top, int bottom) {
        // The hero's box is inset 2 pixels on each side and the top, and starts 4 pixels below its
        // top. For width 11 and height 23 that is x+2..x+9 and y+4..y+21, and comparisons are
        // strict. For example, a guard at x=100 facing right sees x 105..145, which overlaps a
        // hero at x=140 (142..149).
        if ((left < (actorX[0] + spriteWidths[0] - 2)) && (right > (actorX[0] + 2)) && (top < (actorY[0] + spriteHeights[0] - 2)) && (bottom > (actorY[0] + 4))) {
            return true;
        } else {
            return false;
        }
    }

    // *****************************************************
    // **Draw actors.
    // *****************************************************
    public void drawActors(Graphics og) {

        // Red style.
        og.setColor(0xFF, 0, 0);

        // Actors are drawn in actorOrder, lowest priority first, so later ones are drawn over
        // earlier ones. The red colour is for the strike rectangles and the frozen guard's "?".
        for (int n = 0; n < actorCount; n++) {
            byte i = actorOrder[n];

            int screenX = actorX[i] - cameraX;
            int screenY = actorY[i] - cameraY;

            if (i == 0) {
                if (invulnerable > 0) {
                    // Strike effect: growing rectangles around the hero.
                    int rectX;
                    // During the strike effect, rectangles grow out from the hero's current frame
                    // box, one per 6 ticks of effect elapsed, each 6 pixels larger on every side.
                    // At invulnerable 30, five rectangles are drawn. When flipped, the frame's X
                    // offset is mirrored inside the sprite's total width.
                    if (actorFlags[0] == 0) {
                        rectX = (screenX - 3) + sprites[0].offsetsX[sprites[0].frame];
                    } else {
                        rectX = (screenX - 3) + (sprites[0].totalWidth - sprites[0].offsetsX[sprites[0].frame] - sprites[0].widths[sprites[0].frame]);
                    }
                    int rectY = (screenY - 4) + sprites[0].offsetsY[sprites[0].frame];
                    byte newW = sprites[0].widths[sprites[0].frame];
                    byte newH = sprites[0].heights[sprites[0].frame];

                    for (int c = 0; c < 60 - invulnerable; c += 6) {
                        int n3 = c << 1;
                        og.drawRect(rectX - c, rectY - c, newW + n3, newH + n3);
                    }
                } else {
                    // Blink while recovering.
                    if (respawnTimer > 0) {
                        // During the grace period the hero is hidden for 8 ticks out of every 16,
                        // and its visibility flag is not refreshed on those ticks.
                        if ((respawnTimer & 15) > 7) {
                            continue;
                        }
                    }
                }
            }

            byte type = actorType[i];

            // Skip actors outside the screen.
            if ((screenY > 128) || (screenY < -spriteHeights[type])) {
                // Being off screen clears actorVisible, which pauses the actor in updateActors
                // until it comes back into range.
                actorVisible[i] = false;
                continue;
            } else {
                // Guards and cameras stay active a bit beyond the edges.
                if ((type == typeGuard) || (type == typeCamera)) {
                    // Guards and cameras count as visible 30 pixels further past each side, so
                    // they keep patrolling and watching just off screen.
                    if ((screenX < (-spriteWidths[type] - 30)) || (screenX > 158)) {
                        actorVisible[i] = false;
                        continue;
                    }
                } else {
                    if ((screenX < -spriteWidths[type]) || (screenX > 128)) {
                        actorVisible[i] = false;
                        continue;
                    }
                }
            }

            // The exit is never drawn, but it is still marked visible so updateActors tests it.
            actorVisible[i] = true;

            if (type != typeExit) {
                sprites[type].flip = actorFlags[i];

                if (type == typeHero) {
                    sprites[type].setOffset(screenX - 3, screenY - 4);
                } else if (type == typeGuard) {
                    sprites[type].frame = 0;
                    sprites[type].setOffset(screenX - 2, screenY);
                    sprites[type].draw();

                    if (frozen == false) {
                        // View cone.
                        if (actorFlags[i] == 0) {
                            // The translucent red cone covers the same area as the guard's sight
                            // check in updateActors.
                            GameCanvas.directGraphics.fillTriangle(screenX + 5, screenY + 2, screenX + 45, screenY + 2, screenX + 45, screenY + 19, 0x60FF0000);
                        } else {
                            GameCanvas.directGraphics.fillTriangle(screenX, screenY + 2, screenX - 40, screenY + 2, screenX - 40, screenY + 19, 0x60FF0000);
                        }
                    } else {
                        og.setFont(GameCanvas.smallFont);
                        if (actorFlags[i] == 0) {
                            og.drawString("?", screenX + 7, screenY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            og.drawString("?", screenX + 3, screenY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                } else {
                    sprites[type].setOffset(screenX, screenY);

                    if ((type == typeMotion) && (actorState[i] == 0)) {
                        // Sensor beam.
                        pathX[0] = screenX;
                        pathY[0] = screenY;
                        pathX[1] = screenX - 3;
                        pathY[1] = screenY - 20;
                        pathX[2] = screenX + 13;
                        pathY[2] = screenY - 20;
                        pathX[3] = screenX + 10;
                        pathY[3] = screenY;

                        GameCanvas.directGraphics.fillPolygon(pathX, 0, pathY, 0, 4, 0x60FF0000);
                    } else if ((type == typeCamera) && (actorDir[i] == 0) && !frozen) {
                        // Camera view cone.
                        if (actorFlags[i] == 0) {
                            // The camera cone matches the detection box it tests in updateActors.
                            GameCanvas.directGraphics.fillTriangle(screenX + 7, screenY + 8, screenX + 7, screenY + 31, screenX + 21, screenY + 31, 0x60FF0000);
                        } else {
                            GameCanvas.directGraphics.fillTriangle(screenX - 5, screenY + 8, screenX - 19, screenY + 31, screenX - 5, screenY + 31, 0x60FF0000);
                        }
                    }
                }

                sprites[type].frame = actorState[i];
                sprites[type].draw();
            }
        }

    }

    // *****************************************************
    // **Read the collision tile at a pixel position.
    // *****************************************************
    public int tileAt(int px, int py) {
        // Columns are shifted by one, so x -8..-1 maps to column 0, and columns 0..31 cover x
        // -8..247. Rows 0..31 cover y 0..255, and above or below them the tile is empty. For
        // example, px=37, py=100 gives column 5, byte 12*16+2=194, and its low nibble.
        int tileCursor = (px >> 3) + 1;
        tileColumn = tileCursor >> 1;
        tileBit = tileCursor & 1;
        int py2 = py >> 3;
        if ((tileCursor < 0) || (tileCursor > 31)) {
            // The valid x range is -8..247. Outside it the result is a solid wall.
            return tileWall;
        }
        if ((py2 < 0) || (py2 > 31)) {
            return 0;
        }
        // Two tiles are packed per byte.
        tileIndex = (py2 * 16) + tileColumn;
        // Even columns use the high nibble and odd columns the low one. The final &15 also drops
        // the sign bits that a negative byte carries through >>4.
        tileNibble = masks[tileIndex];
        if (tileBit == 0) {
            tileNibble = tileNibble >> 4;
        }
        tileNibble &= 15;
        return tileNibble;
    }

    // *****************************************************
    // **Player struck by an enemy.
    // *****************************************************
    public void onPlayerHit() {
        // Still recovering from the previous strike.
        if (respawnTimer != 0) {
            // Hits are ignored while respawnTimer runs, and during the strike effect updateActors
            // does not run the checks at all, so after a hit about 160 ticks pass before another
            // one counts.
            return;
        }
        // Struck effect.
        GameCanvas.sound.playSound(0);
        // Each hit starts the 60-tick strike effect, which pauses the scene.
        GameCanvas.strikes++;
        invulnerable = invulnerableTime;

        // Game over after ten strikes.
        if (GameCanvas.strikes >= 10) {
            // The count is clamped at 10. State changes wait until GameCanvas.painting is false,
            // and the game then goes to STATE_FAIL with its timers reset.
            GameCanvas.strikes = 10;
            while (GameCanvas.painting) ;
            GameCanvas.phaseTimer = 0;
            GameCanvas.frameTimer2 = 255;
            GameCanvas.state = GameCanvas.STATE_FAIL;
            return;
        }
        // Respawn delay.
        respawnTimer = 100;
    }
}
