package game.screen;

import javax.microedition.lcdui.Graphics;

import zm.CC;

public final class ReaderScreen {
    /** One row of the score list. */
    public static final class ScoreEntry {
        public int rank, score;
        public String label, name;
    }

    public GameCanvas owner;
    public int softKeys;

    public static int pendingAction = 0;
    public static char[] text = "".toCharArray(), subtitle = "".toCharArray();
    public static BitmapFont font;
    public static int mode = 0;
    public static int screenType = 0;
    public int width = 0, left = 0, height = 0, top = 0;
    public static int textWidth = 0, textX = 0, textHeight = 0, textY = 0;
    public int scrollBarWidth = 0, scrollBarX = 0, viewHeight = 0, scrollBarY = 0;
    public int scrollPos = 0, visibleLines = 0;
    public boolean scrollable = false;
    public short[][] lineRanges;
    public int[] markerPos = new int[6];

    public static int bgX = 0, bgY = 26, scrollTop = 0, lineHeight = 19;
    public static int topOffset = 0;

    // Scrolling mechanics.
    public static long lastInputTime = 0;
    public static long lastScrollTime = 0;
    public static int scrollOffset = 0;

    private ReaderScreen(char[] txt, char[] tit, BitmapFont f, int screenType, int m, GameCanvas o, int softKeys) {
        this.softKeys = softKeys;

        text = txt;
        subtitle = tit;
        font = f;
        ReaderScreen.screenType = screenType;
        mode = m;
        owner = o;

        width = 178;
        left = -1;
        if (screenType == 0 || screenType == 2 || screenType == 5 || screenType == 6) {
            height = 110;
            top = 75;
            textY = top + 7 + 2;
            if (screenType == 6) {
                textX = left + 5 + 2 + 10 + 2;
                textWidth = width - 10 - 4 - 10 - 2;

                // positions of the '^' markers in the text
                int counter = 0;
                int[] off = new int[3];
                for (int i = 0; i < txt.length; i++) {
                    if (txt[i] == '^') {
                        off[counter] = i;
                        counter++;
                    }
                }

                lineRanges = font.wrap(txt, textWidth);

                for (int j = 0; j < off.length; j++) {
                    for (int i = 0; i < lineRanges.length; i++) {
                        if (off[j] >= lineRanges[i][0] && off[j] <= lineRanges[i][1]) {
                            markerPos[3 + j] = textY + (font.lineHeight + font.lineSpacing) * i;
                            break;
                        }
                    }

                }
            } else {
                textX = left + 5 + 2;
                textWidth = width - 10 - 4;
            }
        } else {
            if (screenType == 3) {
                lineRanges = font.wrap(txt, textWidth);
                height = 220;
                top = 0;
                textX = 0;
                textY = 0;

                textWidth = 176;
            } else {
                height = 52;
                top = topOffset;
                textX = left + 2;
                textY = topOffset;
                textWidth = width - 13 - 2;
            }
        }
        textHeight = height - 14 - 4;

        if (tit != null && screenType == 2) {
            textY += 11;
            textHeight -= 11;

        }

        lineRanges = font.wrap(txt, textWidth);
        int contentSize = lineRanges.length * (font.lineHeight + font.lineSpacing) - font.lineSpacing;
        if (contentSize > textHeight) {
            scrollable = true;
            scrollBarWidth = 4;
            textWidth = textWidth - scrollBarWidth;
            lineRanges = font.wrap(txt, textWidth);
            scrollBarX = textX + textWidth;

            viewHeight = textHeight;
            scrollBarY = top + (height >> 1) - (viewHeight >> 1);
        }

        if (m == 0 && scrollable) {
            CC.inputHandler.keysLocked = false;
        }

        visibleLines = textHeight / (font.lineHeight + font.lineSpacing);
        textY = scrollable ? textY + (textHeight >> 1) - ((visibleLines * (font.lineHeight + font.lineSpacing)) >> 1) + font.lineSpacing : textY;

        if (mode == 4) {
            MenuAssets.lastActionTime = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (MenuAssets.backgroundImage != null && MenuAssets.titleImage != null) {
            g.drawImage(MenuAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MenuAssets.titleImage, MenuAssets.titleX, 2, Graphics.TOP | Graphics.LEFT);
        }

        if (subtitle != null) {
            MenuAssets.drawLabelBox(g, 57, 117);
        }

        if (subtitle != null) {
            MenuAssets.normalFont.drawText(g, subtitle, 30, 57, 117, 15, 3);
        }

        g.setClip(0, 0, 176, 220);

        g.setColor(0xFF000000);

        g.fillRect(left, top, width, height);

        g.setClip(textX, textY, textWidth, textHeight);

        if (scrollable) {
            font.drawLines(g, text,
                    lineRanges, textX,
                    textY - (scrollPos % (font.lineHeight + font.lineSpacing)),
                    textWidth, 1, scrollPos / (font.lineHeight + font.lineSpacing), visibleLines + 1);
        } else {
            font.drawText(g, text, textX, textY, textWidth, textHeight, 3);
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(0xFF000000);

        g.fillRect(0, 75, 176, 11);
        g.fillRect(0, 174, 176, 11);

        g.setClip(0, 0, 176, 220);

        if (scrollable) {
            g.setColor(0xFFFFFFFF);

            g.drawRect(scrollBarX - 1 - 1, scrollBarY, 5, viewHeight - 2 - 1);

            g.setColor(0xFF000000);

            int scrollHeight = (viewHeight - 2 - 2) * textHeight / (lineRanges.length * (font.lineHeight + font.lineSpacing));

            g.setColor(0xFFFFFFFF);
            g.fillRect(scrollBarX, scrollBarY
                    + 1
                    + 2
                    + (scrollPos * ((viewHeight - 2 - 2) - scrollHeight) / ((lineRanges.length - visibleLines) * (font.lineHeight + font.lineSpacing))), 2, scrollHeight);

            g.setClip(82, 79, 13, 8);
            g.drawImage(MenuAssets.panelImage, 82, 79, 0);// scroll
                                                           // up

            g.setClip(82, 177, 13, 8);
            g.drawImage(MenuAssets.panelImage, 82, 177 - 7, 0);// Scroll
                                                               // down
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFFFF);

        g.setColor(0xFFFFFFFF);
        g.drawRect(left, top, width - 1, height);

        MenuAssets.paintOverlay(g, softKeys);
    }

    public final void paintTitle(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (MenuAssets.backgroundImage != null && MenuAssets.titleImage != null) {
            g.drawImage(MenuAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MenuAssets.titleImage, MenuAssets.titleX, 2, Graphics.TOP | Graphics.LEFT);
        }

        if (subtitle != null) {
            MenuAssets.drawLabelBox(g, 57, 117);
        }

        if (subtitle != null) {
            MenuAssets.normalFont.drawText(g, subtitle, 30, 57, 117, 15, 3);
        }

        g.setClip(0, 0, 176, 220);

        g.setColor(0xFF000000);

        g.fillRect(left, top, width, height);

        g.setColor(0xFFFFFFFF);
        g.drawRect(left, top, width - 1, height);

        g.setColor(0xFFFFFFFF);

        g.drawRect(left + 4, top + (height >> 1) + (height >> 2) - (lineHeight >> 1), width - 9, lineHeight);

        font.drawText(g, CC.inputHandler.buffer.toString().toCharArray(), left + 4, top + (height >> 1) + (height >> 2)
                - (lineHeight >> 1), width - 9, lineHeight, 3);

        font.drawText(g, text, left, top, width, height >> 1, 3);

        MenuAssets.paintOverlay(g, softKeys);
    }

    public static void paintLoading(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setClip(0, 0, 176, 220);

        g.setColor(0xFF000000);
        g.fillRect(0, 0, 176, 220);

        MenuAssets.smallFont.drawText(g, text, textX, textY, textWidth, 220, 3);

        g.setClip(0, 0, 176, 220);
    }

    public static long splashStart = 0;
    public static int baseX = 0, sliderX = baseX - 80, dotX = -55, dotY = 87;

    public static void paintSplash(Graphics grfx) {
        grfx.setClip(0, 0, 176, 220);

        grfx.drawImage(MenuAssets.splashImage, 0, 0, 0);
        grfx.setColor(0xFF42A21E);
        grfx.fillRect(0, 122, 176, 98);

        // blinking text
        if (System.currentTimeMillis() - splashStart < 150) {
            GameCanvas.font.drawText(grfx, CC.texts[29], 0, 122, 176, 98, 3);
        } else {
            if (System.currentTimeMillis() - splashStart > 300) {
                splashStart = System.currentTimeMillis();
            }
        }
        grfx.setClip(0, 0, 176, 220);

        GameCanvas.playerSprites.drawAnimation(grfx, 4, System.currentTimeMillis(), baseX,
                79 + 37, true);

        // draw slider
        grfx.setColor(0xFF4F130B);
        grfx.fillRect(sliderX - 1, 98 - 1, 82, 3);

        grfx.setColor(0xFFA33A00);
        grfx.fillRect(sliderX, 98, 80, 1);

        MenuAssets.menuSprite.drawAnimation(grfx, 0, System.currentTimeMillis(), sliderX, 98 - 1,
                true);

        // two rows of sprites
        dotY = 87;
        dotX = -55 + baseX;

        for (int i = 0; i < 9; i++) {
            GameCanvas.spriteSet.setVariant(i % 4);
            GameCanvas.spriteSet.drawFrame(grfx, 0, dotX, dotY, (byte) 0);

            if (i == 4) {
                dotX = -55 + baseX + 5;
                dotY -= 7;
            } else {
                dotX += 10;
            }
        }

        MenuAssets.menuSprite.drawFrame(grfx, 4, 12, 79 + 40, (byte) 1);
        MenuAssets.menuSprite.drawFrame(grfx, 4, 163, 79 + 40,
                (byte) 0);

    }

    public static final int[] markerAnimations = new int[] { 4, 1, 2 };

    public final void paintWithMarkers(Graphics grfx) {
        paint(grfx);

        grfx.setClip(0, top + 1, 176, height - 1);

        // draw markers
        for (int i = 0; i < 3; i++) {

            GameCanvas.spriteSet.drawAnimation(grfx, markerAnimations[i], GameLogic.currentTime, 8,
                    (markerPos[3 + i] - scrollPos) + 10, true);

        }
    }

    public static void paintBackground(Graphics grfx) {
        grfx.setClip(0, 0, 176, 220);
        grfx.setColor(0xFFD3D2D2);
        grfx.fillRect(0, 0, 176, 220);

        grfx.setColor(0xFF000000);

        grfx.fillRect(0, 0, 176, 30);
        grfx.fillRect(0, 190, 176, 30);

        // moving stripes at the top and bottom edges
        for (int i = -scrollOffset * 2, k = 0; k < 20; i += 17 * 2, k++) {
            grfx.setColor(0xFFFFFFFF);
            grfx.fillRect(i, 0, 17, 7);
            grfx.fillRect(i, 220 - 7, 17, 7);
        }

        if (MenuAssets.menuImage != null) {
            grfx.drawImage(MenuAssets.menuImage, bgX, bgY, 0);
        }

        grfx.setClip(textX, scrollTop, textWidth, textHeight);
        MenuAssets.smallFont.drawText(grfx, text, 0, scrollTop, 176, 220, 1);

        grfx.setClip(0, 0, 176, 220);

        MenuAssets.normalFont.drawText(grfx, subtitle, 0, 11, 176, 220,
                1);

        grfx.setClip(0, 0, 176, 220);
        grfx.setColor(0xFF000000);

    }

    public static void paintList(Graphics grfx) {
        grfx.setClip(0, 0, 176, 220);

        grfx.setColor(0xFF000000);
        grfx.fillRect(0, 85, 176, 114);
        grfx.setColor(0xFFFFFFFF);

        int scrollY = GameCanvas.listScroll;

        grfx.setClip(0, 0, 176, 220);

        int first = GameCanvas.listScroll / 25;
        int mod = GameCanvas.listScroll % 25;
        int last = (first + (GameCanvas.records.length - 1) < GameCanvas.records.length ? first
                + GameCanvas.records.length
                : GameCanvas.records.length) - 1;

        if (mod != 0) {
            last++;

            if (last >= GameCanvas.records.length) {
                last = GameCanvas.records.length - 1;
            }
        }

        if (GameCanvas.ownRank <= 5 && last == 5) {
            last = 4;

        }

        int h = 0;
        for (int i = 0; i <= last; i++) {
            if (GameCanvas.ownRank == GameCanvas.records[i].rank) {
                grfx.setColor(0xFF9D0C07);
                grfx.fillRect(0, 100 + 3 + h - scrollY + 2, 176, 25 - 2);
                grfx.setColor(0xFFFFFFFF);
            }

            grfx.drawLine(0, 100 + h - scrollY + 3, 176, 100 + h
                    - scrollY + 3);

            h += 25;

        }

        grfx.setColor(0xFFFFFFFF);

        grfx.drawLine(51, 101, 51, 190);

        h = 25 * first;

        for (int i = first; i <= last; i++) {
            MenuAssets.smallFont.drawText(grfx, GameCanvas.records[i].name.toCharArray(),
                    51 - 1, 15 + 100 + h - scrollY, 176 - 51, 12,
                    10);

            MenuAssets.smallFont.drawText(grfx, GameCanvas.records[i].label.toCharArray(),
                    0, 3 + 100 + h - scrollY, 51 - 1, 12, 3);

            MenuAssets.smallFont.drawText(grfx,
                    String.valueOf(GameCanvas.records[i].score).toCharArray(), 51 - 1,
                    3 + 100 + h - scrollY, 176 - 51, 12, 10);

            MenuAssets.smallFont.drawText(grfx,
                    String.valueOf(GameCanvas.records[i].rank).toCharArray(), 0, 15 + 100
                            + h - scrollY, 51 - 1, 12, 3);

            h += 25;
        }

        grfx.setColor(0xFFFFFFFF);
        grfx.setClip(0, 103, 176, 88);

        grfx.setClip(0, 0, 176, 220);

        grfx.setColor(0xFF000000);

        grfx.setClip(0, 0, 176, 88);
        grfx.drawImage(MenuAssets.backgroundImage, 0, 0, 0);
        grfx.setClip(0, 202, 176, 18);
        grfx.drawImage(MenuAssets.backgroundImage, 0, 0, 0);

        grfx.setClip(0, 88, 176, 12);
        grfx.drawImage(MenuAssets.backgroundImage, 0, 0, 0);
        grfx.setClip(0, 190, 176, 12);
        grfx.drawImage(MenuAssets.backgroundImage, 0, 0, 0);

        grfx.setClip(0, 0, 176, 220);
        grfx.setColor(0xFFFFFFFF);
        grfx.drawLine(0, 100, 176, 100);
        grfx.drawLine(0, 189, 176, 189);

        grfx.setClip(82, 92, 13, 8);
        grfx.drawImage(MenuAssets.panelImage, 82, 92, 0);// scroll
                                                          // up

        grfx.setClip(82, 190, 13, 8);
        grfx.drawImage(MenuAssets.panelImage, 82, 190 - 7, 0);// Scroll
                                                              // down

        grfx.setClip(0, 0, 176, 220);

        grfx.drawImage(MenuAssets.titleImage, MenuAssets.titleX, 2, 0);

        MenuAssets.drawLabelBox(grfx, 69, 100);
        MenuAssets.smallFont.drawText(grfx, CC.texts[2], 86 - 48, 100 - 31, 100, 14, 3);

    }

    public static int open(char[] txt, char[] tit, BitmapFont f, int screenType, int m,
            GameCanvas o, int softKeys) {
        o.menuScreen = new ReaderScreen(txt, tit, f, screenType, m, o, softKeys);
        GameLogic.state = 3;
        CC.inputHandler.reset();
        GameLogic.stateChanged = true;
        o.menuScreen.runLoop();

        o.menuScreen = null;

        System.gc();
        CC.inputHandler.keysLocked = true;

        return pendingAction;
    }

    public static void setText(char[] txt, char[] tit) {
        text = txt;
        subtitle = tit;
    }

    public static void openAndWait(char[] txt, BitmapFont f, Thread t, GameCanvas o)
            throws Exception {
        o.menuScreen = new ReaderScreen(txt, null, f, 2, 0, o, 5);
        CC.canvas.repaint();
        CC.canvas.serviceRepaints();
        t.join();
        o.menuScreen = null;
        CC.inputHandler.keysLocked = true;
        System.gc();
    }

    private void handlePending() {
        char c = CC.inputHandler.getKey();
        switch (CC.inputHandler.type) {
            case 0: {// pressed
                CC.inputHandler.setKey(true, c);
                handleAction(c);

                break;
            }

            case 1: {// released
                CC.inputHandler.setKey(false, c);

                break;
            }

            default:
                return;
        }
        CC.inputHandler.type = -100;

    }

    private void handleKeys() {
        if (CC.inputHandler.keysLocked) {
            return;
        }
        int keys = CC.inputHandler.keyStates;

        if ((keys & 1) == 1) {
            handleAction('\u0005');

            return;
        }
        if ((keys & 8) == 8) {
            handleAction('\u0003');

            return;
        }
        if ((keys & 4) == 4) {
            handleAction('\u0006');
            return;
        }
        if ((keys & 2) == 2) {
            handleAction('\u0004');
            return;
        }
    }

    public static String renderToText(char[] txt, BitmapFont f, GameCanvas o,
            int softKeys) {
        o.menuScreen = new ReaderScreen(txt, null, f, 5, 3, o, softKeys);
        CC.inputHandler.setEnabled(true);

        if (CC.inputHandler.buffer.length() > 0) {
            CC.inputHandler.buffer.delete(0, CC.inputHandler.buffer.length());
        }
        o.menuScreen.runLoop();

        CC.inputHandler.setEnabled(false);

        o.menuScreen = null;

        System.gc();

        return CC.inputHandler.buffer.toString();
    }

    private void handleAction(char c) {
        switch (c) {
            case '\0':
            case '\u0002':
            case '5': {
                switch (mode) {
                    case 0: {
                        running = false;
                        break;
                    }
                    case 1: {
                        pendingAction = 1;
                        running = false;
                        CC.inputHandler.reset();
                        break;
                    }
                    case 3: {
                        running = false;
                        return;
                    }

                }
                break;
            }
            case '\u0006':
            case '8': {
                if (scrollable) {
                    scrollPos += 5;
                    if (scrollPos >= (lineRanges.length - visibleLines) * (font.lineHeight + font.lineSpacing)) {
                        scrollPos = (lineRanges.length - visibleLines) * (font.lineHeight + font.lineSpacing);
                    }
                }
                break;
            }
            case '\u0005':
            case '2': {
                if (scrollable) {
                    scrollPos -= 5;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                break;
            }
            case '\u0001': {
                switch (mode) {
                    case 0: {
                        running = false;
                        break;
                    }
                    case 1: {
                        pendingAction = 2;
                        running = false;
                        break;
                    }
                    default:
                        return;

                }

                break;
            }
        }
    }

    public static boolean running;

    private void runLoop() {
        final int MAX_LAG = 4000;
        final int SKIP_TICKS = 20;
        long start = 0;
        long next_game_tick = System.currentTimeMillis() - start;
        long nextcount = 0;

        running = true;
        while (running) {
            nextcount = System.currentTimeMillis() - start;

            // drop lag beyond the cap instead of catching up
            if ((nextcount - next_game_tick) > MAX_LAG) {
                start += (nextcount - next_game_tick) - MAX_LAG;
                nextcount -= (nextcount - next_game_tick) - MAX_LAG;
            }

            while (next_game_tick < nextcount && running) {
                next_game_tick += SKIP_TICKS;

                update();
            }

            owner.repaint();

            owner.serviceRepaints();

            if (mode == 4) {
                if (System.currentTimeMillis() - MenuAssets.lastActionTime > 4000) {
                    running = false;
                }
            }

            handleKeys();

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    public static void tickScroll() {
        if (System.currentTimeMillis() - lastScrollTime > 50) {
            lastScrollTime = System.currentTimeMillis();
            scrollOffset = (3 + scrollOffset) % 176;
        }
    }

    private void update() {
        tickScroll();

        handlePending();

        if (mode == 2) {
            running = false;
        }

    }
}
