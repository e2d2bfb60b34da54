import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Starts the real Midlet in MicroEmulator's own headless launcher and presses keys on its canvas
 * as a player would. Each test class runs in its own JVM (see the surefire settings in pom.xml).
 */
class GameDriver {
    /**
     * FIRE, UP, DOWN, LEFT and RIGHT are the codes of the keypad digits '5', '2', '8', '4' and
     * '6'; STAR and POUND are '*' and '#'. The soft keys have negative codes.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;

    interface Condition {
        boolean holds();
    }

    /**
     * Everything written to System.err, kept for assertNoException and for timeout messages.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    GameCanvas game;

    /** Launches the game and waits until the splash and logos have passed and the title shows. */
    static GameDriver toTitle() {
        final GameDriver d = new GameDriver();
        d.launch();
        d.waitFor("the title screen", new Condition() {
            public boolean holds() {
                return d.game.state == 1;
            }
        });
        d.frames(20);
        return d;
    }

    /** Starts a new game in the first slot and waits until the farmer stands on the farm. */
    static GameDriver newGame() {
        final GameDriver d = toTitle();
        d.press(FIRE);
        d.waitForState(2);
        d.press(FIRE, FIRE);
        d.waitFor("the opening to end", new Condition() {
            public boolean holds() {
                return d.game.state == 5 && d.game.eventFlags[2] == 0;
            }
        });
        return d;
    }

    void launch() {
        PrintStream tee = new PrintStream(output, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                System.out.write(b, off, len);
            }
        };
        // Set before the launch, so the emulator's stack traces are caught from the start; tee
        // also copies them to System.out.
        System.setErr(tee);
        // --rms memory keeps record stores in memory, one empty store per JVM. --appclassloader
        // system loads Midlet from the test class path.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                // The canvas is null until the midlet has started, so this polls until it is set.
                return midlet instanceof Midlet && ((Midlet) midlet).canvas != null;
            }
        });
        game = ((Midlet) MIDletBridge.getCurrentMIDlet()).canvas;
    }

    /**
     * Puts the farmer on a map cell as a door does (position, view, map), instead of walking there.
     * It runs on the thread that paints, as the game's own doors do, so no frame sees half a map.
     */
    void travelTo(final int map, final int row, final int col) {
        onEventThread(new Runnable() {
            public void run() {
                game.player.tileRow = row;
                game.player.tileCol = col;
                game.centerView(row, col);
                // The position and view are set before loadMap; mapId is then copied from
                // currentMap, so the two agree.
                game.gameMap.loadMap(map);
                game.player.mapId = game.currentMap;
            }
        });
        // Ten frames let the new map draw and any arrival talk start before the caller looks.
        frames(10);
        assertNoException();
    }

    /**
     * In the yard (map 50), F from (9,16), clear of the pets, calls them to their places on column
     * 14; once the first rests at (9,14), the farmer steps up to (9,15), in front of it. A pet whose
     * way runs through his cell pushes him down the row (PetManager, battle mode 1), so he steps up
     * until he is there.
     */
    void gatherThePets() {
        travelTo(50, 9, 16);
        press(FIRE);
        waitFor("the pet to come and sit at (9,14)", new Condition() {
            public boolean holds() {
                int[] pet = game.petManager.units[0];
                // The pet counts as resting only with pet[0] at 0 and both cell pairs, (1, 2) and
                // (10, 11), at (9,14).
                return pet[1] == 9 && pet[2] == 14 && pet[0] == 0 && pet[10] == 9 && pet[11] == 14;
            }
        });
        // At most five steps up; each one that is pushed back is tried again.
        for (int i = 0; i < 5 && game.player.tileCol > 15; i++) {
            press(UP);
        }
    }

    /** Waits until the game's state is the given one. */
    void waitForState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        });
    }

    /**
     * Looks at the condition every few milliseconds, on the event thread between two of its events,
     * so never in the middle of a frame; a minute at most.
     */
    void waitFor(String what, final Condition condition) {
        // A one-cell array, so the task run on the event thread can pass the result back.
        final boolean[] held = {false};
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            onEventThread(new Runnable() {
                public void run() {
                    held[0] = condition.holds();
                }
            });
            if (held[0]) {
                break;
            }
            // The deadline is checked after a look, so a condition that holds at the last moment
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "\n" + output);
            }
            pause();
        }
        assertNoException();
    }

    /**
     * Lets the game paint n frames, each after all that was posted before it (a key, a door). The
     * event thread runs posts in order: the first asks for a paint once all before it have run, the
     * second runs after that paint. A busy machine takes longer, but the game sees the same frames.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            onEventThread(new Runnable() {
                public void run() {
                    game.repaint();
                }
            });
            // Queued after the repaint, so it runs only once that paint is done.
            onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** Paints the game once more, into an image, and tells whether the box holds the colour. */
    boolean painted(final int x, final int y, final int w, final int h, int rgb) {
        final int[] pixels = new int[w * h];
        onEventThread(new Runnable() {
            public void run() {
                // Paints a fresh frame into an image of the canvas's size, because the screen
                // itself is not read back. The box must lie inside the canvas, or getRGB throws.
                Image image = Image.createImage(game.getWidth(), game.getHeight());
                game.paint(image.getGraphics());
                image.getRGB(pixels, 0, w, x, y, w, h);
            }
        });
        for (int pixel : pixels) {
            // Masks off the alpha byte, so only the RGB value is compared.
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Posts the task to the event thread, as Display.callSerially does, and waits until it has run. */
    void onEventThread(final Runnable task) {
        final boolean[] done = {false};
        post(new Runnable() {
            public void run() {
                task.run();
                done[0] = true;
            }
        });
        // A minute at most. A stalled event thread fails with the captured output.
        long end = System.currentTimeMillis() + 60000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the event thread\n" + output);
            }
            pause();
        }
    }

    static void post(Runnable task) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
    }

    static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key, releases it once a frame has taken it, then lets the game run a few frames. */
    void press(int... keys) {
        for (int key : keys) {
            tap(key);
            frames(5);
        }
        assertNoException();
    }

    /**
     * Presses a key and releases it right after the next frame, both posted from the event thread,
     * so a frame takes the key and a busy machine does not hold a direction key into a second step.
     * Returns once the release has run.
     */
    void tap(final int key) {
        final boolean[] released = {false};
        post(new Runnable() {
            public void run() {
                keyDown(key);
                // The release is posted from inside the press, and the flag from inside the
                // release, so tap returns only after keyUp has run.
                post(new Runnable() {
                    public void run() {
                        game.repaint();
                        keyUp(key);
                        post(new Runnable() {
                            public void run() {
                                released[0] = true;
                            }
                        });
                    }
                });
            }
        });
        waitFor("the key's release", new Condition() {
            public boolean holds() {
                return released[0];
            }
        });
    }

    /** Posts a key press to the emulator's event thread, as the phone's window does. */
    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
    }

    /** Waits until the dialog's line is typed out, then presses FIRE to go on. */
    void nextLine() {
        for (int i = 0; i < 2; i++) {
            frames(1);
            waitFor("the line typed out", new Condition() {
                public boolean holds() {
                    return typedOut();
                }
            });
        }
        press(FIRE);
    }

    /** Outside a dialog, or its line is drawn to the end (a FIRE before that is dropped). */
    boolean typedOut() {
        // && binds before ||: in a dialog, the line is done when dialogState[3] is 1 and
        // dialogState[1] is 0 or more.
        return game.state != 6 || game.npcManager.dialogState[3] == 1 && game.npcManager.dialogState[1] >= 0;
    }

    /** Presses FIRE until the game reaches the state (at most 20 presses). */
    void fireUntil(int state) {
        for (int i = 0; i < 20 && game.state != state; i++) {
            press(FIRE);
        }
        // Fails if twenty presses did not reach the state.
        assertEquals(state, game.state);
    }

    /** Waits a moment for a dialog, and pages through it until it closes. */
    void closeDialog() {
        // Always 60 rounds, even after the dialog closes, so a dialog that opens late is paged
        // too. FIRE in state 9 takes the first row.
        for (int i = 0; i < 60; i++) {
            if (game.state == 6 || game.state == 9) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** Any exception in the emulator's output fails, but for the machine having no sound device. */
    void assertNoException() {
        for (String line : output.toString().split("\n")) {
            // A machine without audio logs these, and the game plays on without sound.
            boolean noSoundDevice = line.contains("MidiUnavailableException") || line.contains("SourceDataLine");
            // The whole output is checked every time, so an exception logged once fails every
            // check after it.
            assertFalse(output.toString(), line.contains("Exception") && !noSoundDevice);
        }
    }
}
