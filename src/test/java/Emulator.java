import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless, then stops its loop thread so that a test
 * drives the passes itself: each step is one 50 ms update followed by a paint.
 */
final class Emulator {
    static GameEngine engine;
    static Image image;
    static Graphics graphics;

    static GameEngine start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameManager"});
        for (int i = 0; i < 100 && !(GameManager.instance != null
                && Display.getDisplay(GameManager.instance).getCurrent() instanceof GameEngine); i++) {
            Thread.sleep(50);
        }
        return drive(GameManager.instance);
    }

    static GameEngine drive(GameManager manager) throws Exception {
        engine = manager.engine;
        engine.stop();
        engine.thread.join();
        image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
        graphics = image.getGraphics();
        return engine;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void step() {
        engine.update(50);
        engine.paint(graphics);
    }

    static void press(int keyCode) {
        engine.keyPressed(keyCode);
        step();
    }

    static void pressDigit(int digit) {
        press('0' + digit);
    }

    /**
     * Plays the recall stage from its start to its result, keying the right count in every round
     * but wrongRound (-1: none). Returns the score the rounds earn.
     */
    static int playRecall(int wrongRound) {
        ItemStage stage = engine.itemStage;
        int expected = 0;
        for (int round = 0; round < 4; round++) {
            while (stage.phase != 4 || stage.round != round) {
                step();
            }
            int count = 0;
            for (int j = 0; j < stage.itemCount; j++) {
                if (stage.items[2][j] == stage.items[2][stage.blinkIndex]) {
                    count++;
                }
            }
            if (round == wrongRound) {
                pressDigit(count == 1 ? 2 : 1);
            } else if (count <= 9) {
                pressDigit(count);
                expected += 25;
            } else {
                // A count past 9 cannot be keyed; 1 is wrong then.
                pressDigit(1);
            }
        }
        while (stage.phase != 5) {
            step();
        }
        return expected;
    }
}
