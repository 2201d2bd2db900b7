package app.boot;
import SellaNia.Countdown;
import SellaNia.GameListener;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {

    static Font hudSprite;
    static Font bodyFont;
    static Font backgroundSprite = null;
    private static Graphics graphics;
    public static int cameraMode;
    public static int clipY;
    public static int animFrame2;
    public static long startTime;
    static long lastTickMillis = 0L;
    public static boolean paused;
    public static int scrollX;
    public static int camSpeed;
    public static int lastState;
    public static int cameraPos;
    public static int shakeTimer = -1024;
    public static int bannerOffset;
    public static boolean busy;
    public static Entity currentActor;
    public static Entity activeObject;
    static int[] buffer500 = new int[500];
    static boolean isTransitioning;
    public static int fxCounter;
    public static boolean debugMode;
    public static byte mapFlag;
    public static Entity[] clouds;

    static int animFrame = 0;

    public static int difficulty = 0;
    private static int levelIndex = 0;
    public static int selectedRow;
    public static boolean showingHelp;

    private static int[][] levelTable = {
            {0x01, 0x02, 0x05, 0x24, 0x07, 0x06, 0x08, 0x09, 0x0A},
            {0x01, 0x0E, 0x08, 0x0A},
            {0x0C},
            {0x04, 0x03, 0x05, 0x24, 0x07, 0x06, 0x08, 0x09, 0x0A},
            {0x1F, 0x20, 0x21},
            {0x1A, 0x59, 0x52},
            {0x1A, 0x59},
            {0x30, 0x31},
            {0x25, 0x26}
    };

    private static int[] menuTitles = {0, -1, 5, 0, 81, 6, 6, 8, 36};

    static int gameMode = 0;

    static boolean musicOn = true;

    /**
     * 关卡时限, 单位秒.
     */
    static final int[] levelTimeLimits = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};

    public static int coins;

    public static byte barMax = 52;

    public static int coinCount;

    public static int cursorRow;

    public static int bonusCount2;

    static byte[] unlockFlags = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 1,
            1, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0,
    };

    public static Entity player;

    public static Entity player2;

    /** 当前打开的资源文件名. */
    private static String resourceName;
    /**
     * 资源文件输入流.
     */
    private static InputStream dataStream;
    /**
     * 输入流当前读取位置.
     */
    private static int streamPos;
    /**
     * 资源条目总数.
     */
    private static short dataLength;
    /**
     * 当前chunk中各条目的偏移表.
     */
    private static int[] chunkOffsets;
    /**
     * chunk的数量.
     */
    private static short chunkTotal;
    /**
     * 每个chunk的起始条目索引.
     */
    private static short[] chunkStarts;
    /**
     * 当前所在chunk的索引.
     */
    private static int currentChunk;

    /**
     * 跳过字节时使用的缓冲区.
     */
    private static byte[] skipBuffer;
    public static boolean unlockedAll = false;

    public static byte[][][] frameData;

    /**
     * 脚本ID.
     */
    public static short[] scriptIds;
    /**
     * 各个脚本的状态值.
     */
    public static short[] scriptStates;
    public static int[][] scriptOffsets;
    public static boolean scriptsDirty;
    public static int activeScript;
    public static int pendingScript;
    static byte[] saveData = new byte[512];

    public static boolean musicEnabled = true;

    /**
     * 打开资源文件.
     *
     * @param archiveName 资源文件名
     * @throws Exception the exception
     */
    private static void openArchive(String archiveName)
            throws Exception {
        // Reopening the same archive keeps the current stream, chunk and offset table.
        if (resourceName != null && archiveName.compareTo(resourceName) == 0) {
            // 一致的文件名, 直接返回
            return;
        }
		/* 1.关闭资源文件, 执行清除工作 */
        if (dataStream != null) {
            closeStream();
        }
		/* 2.初始化资源信息 */
        resourceName = archiveName;
        // The header is little-endian: entry count, chunk count, then one start index per chunk,
        // followed by the offset table of chunk 0.
        dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName));
        // 获取条目总数
        dataLength = (short) readUnsignedShort();
        // 获取 chunk 块的数量
        chunkTotal = (short) readUnsignedShort();
        chunkStarts = new short[chunkTotal];
        for (int i = 0; i < chunkTotal; i++) {
            // 读取每段chunk中的起始条目.
            chunkStarts[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        loadChunk();
    }

    /**
     * 读取当前chunk的偏移表.
     * @throws Exception
     */
    private static void loadChunk() throws Exception {
        int chunkSize;
        // The last chunk runs to the total entry count. Example: dataLength 10 with chunkStarts
        // {0, 6} gives 6 entries in chunk 0 and 4 in chunk 1.
        if (currentChunk == chunkTotal - 1) {
            chunkSize = dataLength - chunkStarts[currentChunk];
        } else {
            chunkSize = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        // One more offset than entries, so the size of the last entry can be taken from the next
        // offset.
        chunkOffsets = new int[chunkSize + 1];
        for (int i = 0; i < chunkSize + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    /**
     * Close resource file.
     *
     * @throws Exception the exception
     */
    private static void closeStream() throws Exception {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        // Any stream opened later starts at byte 0, so the tracked position has to start there as
        // well.
        streamPos = 0;
        // 垃圾回收
        System.gc();
    }

    /**
     * 找到指定条目所在的chunk文件并移动到该条目的位置, 返回该条目的大小.
     *
     * @param pos 条目索引
     * @return 条目的大小
     * @throws Exception the exception
     */
    private static int seekChunk(int pos) throws Exception {
        // Picks the last chunk whose first entry index is not above pos; the search runs backwards
        // because chunkStarts is read in ascending order.
        int chunk;
        for (chunk = chunkTotal - 1; chunk >= 0; chunk--) {
            if (chunkStarts[chunk] <= pos) {
                break;
            }
        }
        // 一个数据文件分成多个chunk文件, 第0个chunk为资源文件本身, 其余为 "名称.序号"
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeStream();
            // Offsets in chunk 0 count from the start of the file, so the reopened stream must
            // read past the header again to bring streamPos back in line; the offset table then
            // follows in loadChunk.
            if (currentChunk == 0) {
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName));
                // 跳过文件头: 条目总数
                readUnsignedShort();
                // 获取 chunk 块的数量
                readUnsignedShort();
                for (int i = 0; i < chunkTotal; i++) {
                    // 读取每段chunk中的起始条目.
                    readUnsignedShort();
                }
            } else {
                // Every chunk after the first is a separate resource named by the archive name, a
                // dot and the chunk number.
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName + "." + currentChunk));
            }
            loadChunk();
        } else if (dataStream == null) {
            if (currentChunk == 0) {
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName));
            } else {
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName + "." + currentChunk));
            }
        }
        // 条目在当前chunk中的索引
        int result = pos - chunkStarts[currentChunk];
        // 获取存储的指定块的起始点
        int startOffset = chunkOffsets[result];
        // 该资源块的大小
        int resourceSize = chunkOffsets[result + 1] - chunkOffsets[result] - 1;
        // 移动到指定的开始位置
        seekTo(startOffset);
        // Each entry starts with one byte that is consumed here and not counted in the returned
        // size; that is why resourceSize subtracts 1 from the offset difference.
        readByte();
        return resourceSize;
    }

    /**
     * 读取指定条目的数据.
     *
     * @param pos 条目索引
     * @return 读取的数据, 大小为负时返回 null
     * @throws Exception the exception
     */
    private static byte[] readChunk(int pos) throws Exception {
        int size = seekChunk(pos);
        if (size < 0) {
            return null;
        }
        byte[] chunkData = new byte[size];
        readFully(chunkData, 0, chunkData.length);
        return chunkData;
    }

    /**
     * Seek to stpos.
     *
     * @param pos the pos
     * @throws Exception the exception
     */
    private static void seekTo(int pos) throws Exception {
        if (streamPos == pos) {
            return;
        }
        // The stream can only move forward, so a backward seek reopens the current chunk
        // (closeStream resets streamPos to 0) and skips from the start.
        if (streamPos > pos) {
            closeStream();
            if (currentChunk == 0) {
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName));
            } else {
                dataStream = resourceName.getClass().getResourceAsStream(AppContext.resourcePath(resourceName + "." + currentChunk));
            }
        } else {
            // Forward seek: only the distance from the current position is skipped.
            pos -= streamPos;
        }
        skipBytes(pos);
    }

    /**
     * Skip bytes.
     *
     * @param count the bytes to skip
     * @throws Exception the exception
     */
    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        // Skipping reads through one shared 256-byte buffer so that streamPos is updated by
        // readFully. Example: 600 bytes are read as 256, 256 and 88.
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * 读取一个字节.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readByte() throws Exception {
        int result = dataStream.read();
        if (result >= 0) {
            streamPos++;
        }
        return result;
    }

    /**
     * 读取short数据, 低位 - 高位排列.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readUnsignedShort() throws Exception {
        int short0 = readByte();
        int short1 = readByte();
        // Low byte first. Example: bytes 0x34, 0x12 give 0x1234.
        return (short0 & 0xff) | ((short1 & 0xff) << 8);
    }

    /**
     * 读取一个int数据, 低位 - 高位排列.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readInt() throws Exception {
        int short0 = readByte();
        int short1 = readByte();
        int short2 = readByte();
        int short3 = readByte();
        // Little-endian. Example: bytes 01 02 00 00 give 0x0201 = 513.
        return (short0 & 0xff) | ((short1 & 0xff) << 8) | (((short2 & 0xff) << 16) | ((short3 & 0xff) << 24));
    }

    /**
     * 读取指定数量的数据.
     *
     * @param data        the b
     * @param off         the off
     * @param requestSize the len
     * @return the int
     * @throws Exception the exception
     */
    private static int readFully(byte[] data, int off, int requestSize) throws Exception {
        int readSize;
        int offset = off;
        int remainSize = requestSize;

        while (remainSize > 0) {
            readSize = dataStream.read(data, offset, remainSize);
            remainSize -= readSize;
            offset += readSize;
        }
        // streamPos moves by the requested count, not by what read returned.
        streamPos += requestSize;
        return requestSize;
    }

    private static String menuLabel(int row, int label) {
        return getString(0, levelTable[row][label]);
    }

    private static String formatTime(int seconds) {
        // 0 means no time is stored. Otherwise mm:ss with zero padding; 125 gives "02:05".
        if (seconds == 0) {
            return "--:--";
        }
        int mins = seconds / 60;
        int secs = seconds % 60;
        return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * 菜单绘制.
     *
     * @param col 菜单索引
     * @param x   文本中心横坐标
     */
    private static void drawMenu(int col, int x) {
        // -1 in menuTitles means the menu has no title line.
        if (menuTitles[col] != -1) {
            hudSprite.palette = 1;
            hudSprite.drawString(graphics, getString(0, menuTitles[col]), 120, 10, 17);
        }
        // 菜单起始Y, 由菜单条目数决定
        int rowTop = 160 - ((col == 2 ? fxCounter : levelTable[col].length) * 21 / 2) + 15;
        if (col == 2) {
            rowTop += 10;
        }
        if (col == 2) { //关卡列表
            int showCol = 0;
            int lgAlt = 2;
            if (gameMode == 1) {
                lgAlt = 4;
            }

            // 选中条目的详情框高度
            int rankingSelectBarY1 = 21 + lgAlt * 15 + 6;
            int hintTopY = 177 - rankingSelectBarY1 / 2;

            // 上下方可显示的条目数
            int colorIndexHigh = (hintTopY - 80) / 21;
            int colorIndexLow = (275 - (hintTopY + rankingSelectBarY1)) / 21;

            // Clamp to the rows that exist above and below the selection so no level outside
            // 0..fxCounter-1 is drawn.
            int colorIndexHigh2 = selectedRow < colorIndexHigh ? selectedRow : colorIndexHigh;
            int colorIndexLow2 = fxCounter - selectedRow - 1 < colorIndexLow ?
                    fxCounter - selectedRow - 1 : colorIndexLow;

            drawCursorBox(hintTopY);
            String itemDescStr = menuLabel(col, 0) + " " + (selectedRow + 1);
            // In gameMode 1 a zero byte at 136 + row marks the level as locked and grey (palette
            // 2).
            if (gameMode == 1 && readSaveByte(saveData, 136 + selectedRow) == 0) {
                hudSprite.palette = 0x02;
            } else {
                hudSprite.palette = 0x01;
            }
            hudSprite.drawString(graphics, itemDescStr, x, hintTopY, 3);

            // Each bar is drawn as two mirrored 100px halves from x 20 and x 120, so it is opaque
            // in the middle and fades toward both edges.
            drawGradientBox(graphics, 20, hintTopY + 9, 100, lgAlt * 15 + 4, 0, 0xaa000000, 0);
            drawGradientBox(graphics, 120, hintTopY + 9, 100, lgAlt * 15 + 4, 0xaa000000, 0x000000, 0);
            if (gameMode == 1) {
                bodyFont.palette = 0;
                bodyFont.drawString(graphics, getString(2, showCol + selectedRow), 120, hintTopY + 21 - 3, 3);
                bodyFont.palette = 1;
                if (readSaveByte(saveData, 136 + selectedRow) == 0) {
                    bodyFont.drawString(graphics, getString(0, 88), 120, hintTopY + 21 + 15 - 3, 3);
                } else {
                    bodyFont.drawString(graphics,
                            getString(0, 84 + (readShort(saveData, 147 + (selectedRow << 1)) > 0 ? 0 : 1)),
                            120, hintTopY + 21 + 15 - 3, 3);
                }

                bodyFont.palette = 0;
                bodyFont.drawString(graphics, getString(0, 86), 80, hintTopY + 21 + 30 - 3, 3);
                bodyFont.drawString(graphics, formatTime(levelTimeLimits[selectedRow]), 180, hintTopY + 21 + 30 - 3, 3);

                bodyFont.drawString(graphics, getString(0, 87), 80, hintTopY + 21 + 45 - 3, 3);
                bodyFont.drawString(graphics, formatTime(readShort(saveData, 147 + (selectedRow << 1))), 180, hintTopY + 21 + 45 - 3, 3);
            } else {
                bodyFont.palette = 0;
                bodyFont.drawString(graphics, getString(2, showCol + selectedRow), 120, hintTopY + 21 - 3, 3);
                bodyFont.palette = 1;
                // Save byte 6 + difficulty is the number of levels reached on that difficulty;
                // rows below it are shown with the first status text.
                bodyFont.drawString(graphics, getString(0, 84 + (selectedRow < readSaveByte(saveData, 6 + difficulty) ?
                        0 : 1)), 80, hintTopY + 21 + 15 - 3, 3);
                //完成百分比
                int completePercent = 0;
                if (selectedRow < readSaveByte(saveData, 6 + difficulty)) {
                    if (readShort(saveData, 169 + (selectedRow << 1)) > 0) {
                        // Integer percent of the per-difficulty value (22 bytes per difficulty
                        // from 191) over the value at 169. Example: 45 of 60 gives 75. It stays 0
                        // when the divisor is 0 or the level is not reached.
                        completePercent = readShort(saveData, 191 + difficulty * 11 * 2 + (selectedRow << 1))
                                * 100 / readShort(saveData, 169 + (selectedRow << 1));
                    }
                }
                bodyFont.palette = 0;
                bodyFont.drawString(graphics, completePercent + "%", 188, hintTopY + 21 + 15 - 3, 6);
                backgroundSprite.drawFrame(graphics, 10, 0, 178, hintTopY + 21 + 15 - 3 + 1, 0, 0, 0);
            }
            // 详情框底部分割线
            drawGradientBox(graphics, 120, hintTopY + lgAlt * 15 + 13, 100, 1, 0xaae6b335, 0x00e6b335, 0);
            drawGradientBox(graphics, 20, hintTopY + lgAlt * 15 + 13, 100, 1, 0x00e6b335, 0xaae6b335, 0);

            // 选中条目上方的条目
            int i = selectedRow - 1;
            while (colorIndexHigh2 > 0) {
                String menuTitleStr = menuLabel(col, 0) + " " + (i + 1);
                if (gameMode == 1 && readSaveByte(saveData, 136 + i) == 0) {
                    hudSprite.palette = 0x02;
                } else {
                    hudSprite.palette = 0;
                }
                hudSprite.drawString(graphics, menuTitleStr, x, hintTopY - 21 * (selectedRow - i + 1), 3);
                colorIndexHigh2--;
                i--;
            }

            // 选中条目下方的条目
            i = selectedRow + 1;
            while (colorIndexLow2 > 0) {
                String menuTitleStr = menuLabel(col, 0) + " " + (i + 1);
                if (gameMode == 1 && readSaveByte(saveData, 136 + i) == 0) {
                    hudSprite.palette = 0x02;
                } else {
                    hudSprite.palette = 0;
                }
                hudSprite.drawString(graphics, menuTitleStr, x, hintTopY + rankingSelectBarY1 + 21 * (i - selectedRow), 3);
                colorIndexLow2--;
                i++;
            }

            // 上下滚动箭头
            if (selectedRow > 0) {
                backgroundSprite.drawFrame(graphics, 22, animFrame2 % backgroundSprite.frameCount(22), 120, hintTopY - 21, 0, 0, 0);
            }
            if (selectedRow < (fxCounter - 1)) {
                backgroundSprite.drawFrame(graphics, 23, animFrame2 % backgroundSprite.frameCount(23), 120, hintTopY + rankingSelectBarY1, 0, 0, 0);
            }

        } else {
            int rowOfyy = -1;
            int indexOfShow = 0;
            for (int pp = 0; pp < levelTable[col].length; pp++) {
                rowOfyy++;
                int xOfCenter = x;
                String itemDescStr;
                if (selectedRow == indexOfShow) {
                    drawCursorAt(rowTop, rowOfyy);
                }
                itemDescStr = menuLabel(col, pp);
                if (col == 8) {
                    if (pp != 1) {
                        hudSprite.palette = selectedRow == pp ? 1 : 0;
                    } else {
                        // Row 1 of menu 8 stays grey until allStagesCleared.
                        if (!allStagesCleared()) {
                            hudSprite.palette = 2;
                        } else {
                            hudSprite.palette = selectedRow == pp ? 1 : 0;
                        }
                    }
                } else if (col == 4) {
                    // In menu 4, row n > 0 is locked while save byte 4 + n - 1 is zero.
                    if (pp > 0 && readSaveByte(saveData, 4 + pp - 1) == 0) {
                        hudSprite.palette = 2;
                    } else {
                        hudSprite.palette = selectedRow == pp ? 1 : 0;
                    }
                } else {
                    hudSprite.palette = selectedRow == pp ? 1 : 0;
                }
                // Entry id 1 is always highlighted, and ids 5, 7, 36 and 6 are always greyed and
                // get a lock icon, whatever the selection.
                if (levelTable[col][pp] == 1) {
                    hudSprite.palette = 1;
                }
                if (levelTable[col][pp] == 5
                        || levelTable[col][pp] == 7
                        || levelTable[col][pp] == 36
                        || levelTable[col][pp] == 6) {
                    hudSprite.palette = 0x02;
                }
                // 开关选项: 附加开/关状态文本
                if (levelTable[col][pp] == 26) {
                    hudSprite.drawString(graphics, itemDescStr + ": " +
                            (musicEnabled ? getString(0, 24) : getString(0, 25)),
                            xOfCenter, rowTop + 21 * rowOfyy, 3);
                } else if (levelTable[col][pp] == 89) {
                    hudSprite.drawString(graphics, itemDescStr + ": " +
                            (musicOn ? getString(0, 24) : getString(0, 25)),
                            xOfCenter, rowTop + 21 * rowOfyy, 3);
                } else {
                    hudSprite.drawString(graphics, itemDescStr, xOfCenter, rowTop + 21 * rowOfyy, 3);
                    if (levelTable[col][pp] == 5
                            || levelTable[col][pp] == 7
                            || levelTable[col][pp] == 36
                            || levelTable[col][pp] == 6) {
                        //小锁图标绘制
                        Countdown.drawLock(graphics, 220, rowTop + 21 * rowOfyy - 8, 240, 320);
                    }
                }
                indexOfShow++;
            }

            // 选中条目的说明文本.
            if (col == 8) {
                if (selectedRow != 1 || !allStagesCleared()) {
                    bodyFont.palette = 0;
                    bodyFont.drawStringWrapped(graphics, getString(0, 39 + selectedRow), 120, 248, 230, 3);
                }
            } else if (col == 4) {
                if (selectedRow > 0 && readSaveByte(saveData, 4 + selectedRow - 1) == 0) {
                    bodyFont.palette = 0;
                    bodyFont.drawStringWrapped(graphics, getString(0, 34 + selectedRow - 1), 120, 248, 230, 3);
                }
            }
        }
        // With help shown, no hint is drawn.
        if (showingHelp) {
            return;
        }
        String unlockHint;
        if (col == 4) {
            if (selectedRow > 0 && readSaveByte(saveData, 4 + selectedRow - 1) == 0) {
                showMessage(getString(0, 20), "");
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 8) {
            if (selectedRow != 1 || allStagesCleared()) {
                unlockHint = getString(0, 20);
            } else {
                showMessage(getString(0, 20), "");
                return;
            }
        } else if (col == 2) {
            if (gameMode == 1 && readSaveByte(saveData, 136 + selectedRow) == 0 && !unlockedAll) {
                showMessage(getString(0, 20), "");
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 5 || col == 6) {
            if (selectedRow < 2) {
                showMessage(getString(0, 20), getString(0, 21));
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 1 || col == 7 || col == 5 || col == 6) {
            unlockHint = getString(0, 20);
        } else {
            unlockHint = "";
        }
        showMessage(unlockHint, getString(0, 90));
    }

    /**
     * Cursor move.
     *
     * @param itemNums the item nums
     */
    private static void moveSelection(int itemNums) {
        if (itemNums <= 0) {
            return;
        }
        //向上移动一格, 循环选择
        if (isKeyPressed(16388)) {
            //关卡列表到顶时不再移动
            if (levelIndex == 2 && selectedRow <= 0) {
                return;
            }
            // Adding itemNums - 1 instead of subtracting 1 keeps the modulo from going negative.
            // Example: 4 items, row 0 goes to 3.
            selectedRow = selectedRow + (itemNums - 1);
            selectedRow = selectedRow % itemNums;
            playSoundOnce(36);
            //向下移动一格, 循环选择
        } else if (isKeyPressed(33024)) {
            //关卡列表到底时不再移动
            if (levelIndex == 2 && selectedRow >= fxCounter - 1) {
                return;
            }
            selectedRow++;
            selectedRow = selectedRow % itemNums;
            playSoundOnce(36);
        }
    }

    /**
     * Draw cursor.
     *
     * @param y the y
     */
    private static void drawCursorBox(int y) {
        drawGradientBox(graphics, 120, y - 10 - 1, 100, 20, 0xaace1800, 0x00ce1800, 0);
        drawGradientBox(graphics, 20, y - 10 - 1, 100, 20, 0x00ce1800, 0xaace1800, 0);
        drawGradientBox(graphics, 120, y - 10 - 2, 100, 1, 0xaae6b335, 0x00e6b335, 0);
        drawGradientBox(graphics, 20, y - 10 - 2, 100, 1, 0x00e6b335, 0xaae6b335, 0);
        drawGradientBox(graphics, 120, y + 10 - 1, 100, 1, 0xaae6b335, 0x00e6b335, 0);
        drawGradientBox(graphics, 20, y + 10 - 1, 100, 1, 0x00e6b335, 0xaae6b335, 0);
    }

    /**
     * Draw cursor.
     *
     * @param baseY the base y
     * @param index the index
     */
    private static void drawCursorAt(int baseY, int index) {
        drawCursorBox(baseY + 21 * index);
    }

    /**
     * Each of the 11 levels needs a non-zero value at 169 + 2i, and the value for at least one of
     * the three difficulties (191, 213, 235) must not be below it.
     */
    private static boolean allStagesCleared() {
        if (unlockedAll) {
            return true;
        }
        for (int i = 0; i < 11; i++) {
            short best;
            if ((best = readShort(saveData, 169 + i * 2)) == 0) {
                return false;
            }
            if (readShort(saveData, 191 + i * 2) < best
                    && readShort(saveData, 213 + i * 2) < best
                    && readShort(saveData, 235 + i * 2) < best) {
                return false;
            }
        }
        return true;
    }

    /**
     * Script blob layout: a count byte, then per script an id (u16 LE), a frame count byte and 2
     * skipped bytes. Each frame is an opcode byte, one more byte, and 2 extra bytes for opcodes 2
     * and 3, followed by a u16 child count. Each child is 2 bytes, a command count byte, and the
     * commands.
     */
    private static void parseScripts(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        int i = data[pos];
        pos++;
        short total = (short) i;
        frameData = new byte[total][][];
        scriptIds = new short[total];
        scriptOffsets = new int[total][];
        for (int j = 0; j < total; j++) {
            scriptIds[j] = (short) (((data[pos] & 0xff)) + (((data[pos + 1] & 0xff) << 8)));
            pos += 2;
            byte frame_size = data[pos++];
            pos += 2;
            frameData[j] = new byte[frame_size][];
            scriptOffsets[j] = new int[frame_size];
            for (int k = 0; k < frame_size; k++) {
                int frame_i = pos;
                byte opcode = data[pos++];
                pos++;
                switch (opcode) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short child_size = (short) (((data[pos] & 0xff)) + (((data[pos + 1] & 0xff) << 8)));
                pos += 2;
                int cpos = pos;
                for (int p = 0; p < child_size; p++) {
                    pos += 2;
                    byte cop = data[pos++];
                    for (int m = 0; m < cop; m++) {
                        byte cc = data[pos++];
                        // Codes of 100 and above get their argument length from getFrameDelay;
                        // below 100 the switch gives a fixed length, and any code not listed has
                        // no argument bytes.
                        if (cc >= 100) {
                            pos += getFrameDelay(cc);
                        } else {
                            // 按指令跳过其参数
                            switch (cc) {
                                // These cases fall through into 25/22 on purpose, so they skip 4
                                // bytes in all while 25 and 22 skip 2.
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                case 25:
                                case 22:
                                    pos += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // 34, 35 and 36 skip 4, 6 and 8 bytes.
                                    pos += (((cc - 34) % 3 + 1) << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // 37, 38 and 39 skip 2, 4 and 6 bytes.
                                    pos += ((cc - 34) % 3 + 1) << 1;
                                    break;
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                            }
                        }
                    }
                }
                // 内存拷贝
                int size = pos - frame_i;
                // The copy keeps the frame header and children. Two extra bytes at the end hold
                // the offset of the child data (low byte first), so resetScriptState can rewind
                // scriptOffsets without reparsing.
                frameData[j][k] = new byte[size + 2]; // 末尾两字节存储子数据的起始偏移
                scriptOffsets[j][k] = cpos - frame_i;
                System.arraycopy(data, frame_i, frameData[j][k], 0, size);
                frameData[j][k][size] = (byte) (scriptOffsets[j][k] & 0xff);
                frameData[j][k][size + 1] = (byte) ((scriptOffsets[j][k] >> 8) & 0xff);
            }
        }
        scriptStates = new short[total];
        resetScriptState();
    }

    /**
     * Script states: -1 idle after reset, 0 or more running, -2 stopped. This also rewinds each
     * frame's offset from the trailing bytes written by parseScripts.
     */
    private static void resetScriptState() {
        scriptsDirty = false;
        activeScript = -1;
        if (scriptStates != null) {
            for (int p = 0; p < scriptStates.length; p++) {
                scriptStates[p] = -1;
            }
        }
        if (scriptIds != null) {
            for (int p = 0; p < scriptIds.length; p++) {
                byte[][] frame = frameData[p];
                for (int i = 0; i < frame.length; i++) {
                    byte[] fd = frame[i];
                    scriptOffsets[p][i] = (fd[fd.length - 2] & 0xff) + ((fd[fd.length - 1] << 8) & 0xff);
                }
            }
        }
    }

    private static void releaseScripts() {
        frameData = null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = null;
    }

    /**
     * In debug mode, starting a script also clears input and zeroes both players' positions and
     * velocities.
     */
    public static void resetScript(int pos) {
        Countdown.resume();
        if (BootCanvas.debugMode) {
            BootCanvas.busy = true;
            BootCanvas.coins = 35;
            resetInput();
            player.vx = player.x = 0;
            player.vy = player.y = 0;
            player2.vx = player2.x = 0;
            player2.vy = player2.y = 0;
        }
        scriptStates[pos] = 0;
        // Starting a different script while another is active marks activeScript as -2.
        if (activeScript >= 0 && pos != activeScript) {
            activeScript = -2;
        }
        Entity.animTick = 0;
    }

    /**
     * Marks the script as stopped (-2).
     */
    private static void stopScript(int pos) {
        Countdown.pause();
        boolean allEnd = true;
        scriptStates[pos] = -2;
        for (int j = 0; j < scriptStates.length; j++) {
            if (scriptStates[j] >= 0) {
                allEnd = false;
            }
        }
        // busy and coins are cleared only once no script is in a running state.
        if (allEnd) {
            BootCanvas.busy = false;
            BootCanvas.coins = 0;
        }
        clearPending();
        // A pending script id of 308 switches to state 15 once the script is stopped, and is
        // consumed on the way.
        if (pendingScript == 308) {
            pendingScript = -1;
            changeState(15);
        }
    }

    public static int indexOfScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        // -1 when the id is not loaded; callers must check this before indexing scriptStates.
        return -1;
    }

    /**
     * Checks for running scripts.
     * @return true, if successful
     */
    private static boolean hasRunningScripts() {
        // While scriptsDirty is set, scripts count as not running no matter what their states are;
        // debugMode is cleared on both false paths.
        if (scriptsDirty) {
            BootCanvas.debugMode = false;
            return false;
        }
        final short[] ids = BootCanvas.scriptStates;

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] >= 0) {
                    // 脚本状态值大于等于0, 即脚本正在运行
                    return true;
                }
            }
        }
        BootCanvas.debugMode = false;
        return false;
    }
}
