/*
 * Loads a track from little-endian byte arrays and serves it to the race. Sections are runs of
 * rows, each row having one vertex per edge, and TrackSegment junctions join section ends, as
 * recorded per section in neighbours. parseTrack turns each section into one M3G vertex buffer cut
 * into strip pieces, and buildMeshBuffers adds a low wall along each edge; loadSections and
 * loadObjects read groups, items and placed objects, all advancing the shared readPos cursor. The
 * car's place is held in segIndex, position and activeBody, which setPosition and findOnTrack set
 * and the geometry queries read. buildVisibleSegments fills drawRanges and sectionVisible, which
 * collectObjects and renderTrack read afterwards, together with neighbourIdx from
 * updateNeighbours.
 */
package app.racing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class Track {
    static boolean[] segmentEnabled;
    /**
     * Per section, the first row of each strip piece in ascending order; setPosition and
     * findSectionIndex rely on that order, while buildStrips always lays the first piece from
     * vertex 0.
     */
    static short[][] segmentStarts;
    /**
     * Row count of each section; each row has one vertex per edge, so a section holds twice this
     * many vertices.
     */
    static int[] segmentSizes;
    /**
     * Per section, x, y and z of every vertex, with row r and edge e at index (r*2+e)*3, in track
     * units; the values are divided by Config.globalScale only when handed to M3G.
     */
    static int[][] segmentVerts;
    /**
     * Per section, one running distance per vertex, in segmentVerts order; the distance helpers
     * read only edge 0, at index row*2.
     */
    static int[][] segmentCoords;
    /**
     * The last running distance of each section, which belongs to edge 1 of the final row.
     */
    static int[] segmentLengths;
    static short[][] segmentAngles;
    /**
     * Number of strip pieces per section, which is also the length of segmentStarts[si] and of
     * segmentIndexBuffers[si].
     */
    static short[] segmentCounts;
    static int sectionCount;
    /**
     * Junctions; each TrackSegment lists in links the sections whose ends meet at it.
     */
    static TrackSegment[] segments;
    static int trackSegmentCount;
    static int[] segmentOffsets;
    static int[] segmentPivots;
    static int[] segmentSpans;
    static Transform[] segmentTransforms;
    /**
     * Marks the sections that buildVisibleSegments put into drawRanges; collectObjects uses it as
     * a quick filter before scanning the ranges.
     */
    static boolean[] sectionVisible;
    /**
     * The junctions renderTrack draws: the current junction alone, or the junctions at both ends
     * of the current section; -1 means none.
     */
    static short[] neighbourIdx;
    /**
     * For each section, the junction at its row-0 end in slot 0 and at its last-row end in slot 1,
     * or -1 when that end joins no junction.
     */
    static short[][] neighbours;
    /**
     * Set to 3400 by parseTrack; setPosition copies it into speedCap whenever it is positive.
     */
    static short defaultSpeed;
    /**
     * Set to 100 by parseTrack; setPosition copies it into speedMax whenever it is positive.
     */
    static short defaultCap;
    static byte rangeFlag;
    static short spare;
    static byte[] groupKind;
    static byte[] groupSide;
    static byte[] groupMode;
    static byte[] groupNode;
    static short[] groupPos;
    static byte[] groupEdge;
    static short[] groupPosB;
    static byte[] subCount;
    static byte[] blockCount;
    static byte[] tailCount;
    static byte[][] subIds;
    static short[][] subPos;
    static byte[][] tailIds;
    static byte[][] blockIds;
    static short[][] blockPos;
    static byte[][] blockFlags;
    static byte[] groupEndA;
    static byte[] groupEndB;
    static byte[] extraCount;
    static byte[][] extraIds;
    static short[][] extraPos;
    static byte[][] extraFlagA;
    static byte[][] extraFlagB;
    /**
     * One wall strip per section, shared by the two wall buffers of that section.
     */
    static IndexBuffer[] objectStrips;
    /**
     * Per section, the wall vertex buffer for edge 0 at [0] and for edge 1 at [1], both built by
     * buildMeshBuffers.
     */
    static VertexBuffer[][] objectBuffers;
    static TextureHolder flareTexture;
    static Appearance flareAppearance;
    /**
     * Wall polygon modes from initTrackAppearance: [0] for the edge-0 wall, [1] for the edge-1
     * wall.
     */
    static PolygonMode[] objectModes;
    /**
     * Scratch transform for the walls; renderTrack resets and translates it before each wall
     * render.
     */
    static Transform objectTransform;
    /**
     * Per section, one TriangleStripArray per strip piece, all indexing into that section's single
     * vertex buffer.
     */
    static IndexBuffer[][] segmentIndexBuffers;
    static VertexBuffer[] segmentVertexBuffers;
    static short itemCount;
    static byte[] itemTypes;
    static short[] itemOffsetA;
    static short[] itemOffsetB;
    /**
     * Indices into objects chosen by collectObjects; there is room for 120 entries and
     * visibleCount of them are in use.
     */
    static short[] visibleSprites;
    static short visibleCount;
    static TextureHolder trackTexture;
    static Appearance trackAppearance;
    static PolygonMode trackPolygonMode;
    static int itemTotal;
    static int objectCount;
    static BaseEffect[] objects;
    static short[] objectTypes;
    static short[] objectLinkCounts;
    static short[] objectLinkIds;
    static short[] objectLinkRanges;
    static ParticleEmitter leftMarkers;
    static ParticleEmitter rightMarkers;
    static Sprite2 backgroundTexA;
    static int bgWidthA;
    static int bgHeightA;
    static int scaleA;
    static Sprite2 backgroundTexB;
    static int bgWidthB;
    static int bgHeightB;
    static int scaleB;
    static int horizon;
    static int skyColor;
    static int groundColor;
    /**
     * Current row in section segIndex; it only has meaning while activeBody is -1.
     */
    static int position;
    /**
     * Current section; vertexX, nextX, findStripHit and distanceInSection read this field instead
     * of taking a section argument.
     */
    static int segIndex;
    /**
     * Junction the car is on, or -1 when it is on section segIndex; several queries return 0 while
     * this is set.
     */
    static int activeBody;
    /**
     * Value stored by findOnTrack when update is set: a strip vertex index on a section, or the
     * junction's hitTest result.
     */
    static int hitPos;
    /**
     * The strip row vertex findOnTrack hit on the current section, stored even without update;
     * -1 when the hit was not on that section's strip.
     */
    static int probeHit;
    /**
     * Strip piece of segIndex that contains position, as found by setPosition.
     */
    static int stripIndex;
    /**
     * Scale for lateralOffset: a point on edge 1 maps to this value and a point on edge 0 maps to
     * 0.
     */
    static int speedCap;
    static int speedMax;
    static int renderedObjects;
    static int renderedSegments;
    static int renderedBackdrops;
    static int pendingClear;
    /**
     * Up to five entries, each holding a section, its lowest drawn row and its highest drawn row;
     * stepRange fills them and drawCount says how many are valid.
     */
    static short[][] drawRanges;
    static SpriteInstance mesh98;
    static SpriteInstance mesh96;
    static SpriteInstance mesh95;
    static SpriteInstance mesh93;
    static SpriteInstance mesh94;
    static SpriteInstance mesh97;
    static SpriteInstance mesh92;
    static ArrowSprite arrowSprite;
    static Marker marker;
    static Backdrop flares;
    /**
     * Scratch list of strip piece indices filled by collectRange; it has four entries, so one draw
     * range can cover at most four pieces.
     */
    static short[] segmentRange;
    /**
     * Scratch for countLinks: pairs of a linked section and the slot, 0 for row 0 or 1 for the
     * last row, where that section meets the junction; with five rows, a junction can list at most
     * five sections.
     */
    static short[][] routeBuffer;
    /**
     * The route junction computeRoute found for the map, or -1 when the player's section is on
     * the route.
     */
    static int routeNode;
    /**
     * Screen flash strength, decayed every race frame by Display2.
     */
    static int flashLevel;
    static int drawCount;
    /**
     * Shared read cursor for parseTrack, loadSections and loadObjects; nothing in this class
     * resets it after the static block, so each reader starts at whatever offset the previous one
     * reached.
     */
    static int readPos;
    /**
     * Number of groups read by loadSections; the group arrays below are indexed by group, usually
     * through Display2.currentPiece.
     */
    static byte groupCount;
    static byte[] scratch;
    static int unusedCounter;
    static int itemIndex;
    static int[][] itemPositions;
    /**
     * Per item: 0 while waiting to be taken, a positive count of frames left in its fly-away, and
     * -1 once it is gone.
     */
    static byte[] itemTimers;
    /**
     * Per item, the player heading at pickup, used as the fly-away direction.
     */
    static short[] itemScores;
    /**
     * Items per block when items are laid out in groups; the six sizes add up to 36.
     */
    static final int[] itemGroupSizes;
    /**
     * One flag per group slot: 0 untouched, 1 after releaseItem, and -1 once markGroupTaken has
     * run for it; releaseItem never overwrites -1.
     */
    static byte[] itemFlags;
    /**
     * Block index that checkItemPick collided with, or -1 when none.
     */
    static int pickedItem;
    static int pickTimer;
    static boolean firstFrame = true;
    /**
     * Per block of the current group: x, y, z and heading for drawing mesh97.
     */
    static int[][] drawPositions;
    public static Image2D backgroundImageA;
    public static Image2D backgroundImageB;
    public static Image2D skyImage;
    static Sprite3D backgroundSpriteA;
    static Sprite3D backgroundSpriteB;
    static Transform backgroundTransform;
    /**
     * loadBackgroundImages indexes this array directly with bgA and bgB, and each entry becomes
     * the file name /res/bg_<entry>.tex.
     */
    static final String[] BG_NAMES = new String[]{"beach_sky", 
        "beach", 
        "", 
        "chinatown_sky", 
        "chinatown", 
        "", "industrial_sky", 
        "industrial", 
        "", "downtown_sky", 
        "downtown", 
        "", "latino_sky", 
        "latino", 
        ""};

    /**
     * Parses sections and junctions from data, starting at readPos, and always reports success,
     * because parseTrack absorbs its own failures.
     */
    static boolean loadTrack(byte[] data) {
        parseTrack(data, true);
        return true;
    }

    /**
     * Every integer is little-endian, low byte first, with a short cast where the value is signed.
     * Any exception, such as reading past the end of data, stops parsing at that point and is
     * swallowed; true is still returned, so later sections can be left null.
     */
    private static boolean parseTrack(byte[] data, boolean readSegments) {
        try {
            sectionCount = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
            segmentEnabled = new boolean[sectionCount];
            segmentTransforms = new Transform[sectionCount];
            segmentStarts = new short[sectionCount][];
            segmentCounts = new short[sectionCount];
            sectionVisible = new boolean[sectionCount];
            neighbourIdx = new short[2];
            
            int si = 0;
            while (si < sectionCount) {
                // Each section begins with its strip piece count, followed by that many start
                // rows.
                segmentCounts[si] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentStarts[si] = new short[segmentCounts[si]];
                int ti = 0;
                while (ti < segmentCounts[si]) {
                    segmentStarts[si][ti] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    ++ti;
                }
                ++si;
            }
            
            defaultSpeed = 3400;
            defaultCap = 100;
            speedCap = defaultSpeed;
            speedMax = defaultCap;
            segIndex = 0;
            
            segmentSizes = new int[sectionCount];
            segmentVerts = new int[sectionCount][];
            segmentCoords = new int[sectionCount][];
            segmentLengths = new int[sectionCount];
            segmentAngles = new short[sectionCount][];
            // All ends start as -1, so an end that no junction record names stays open.
            neighbours = new short[sectionCount][2];
            
            for (si = 0; si < sectionCount; ++si) {
                neighbours[si][0] = -1;
                neighbours[si][1] = -1;
            }
            
            // Index and vertex buffer arrays are only allocated while null; unloadTrack nulls
            // them, so a load that follows an unload sizes them again.
            if (segmentIndexBuffers == null) {
                segmentIndexBuffers = new IndexBuffer[sectionCount][];
                for (si = 0; si < sectionCount; ++si) {
                    segmentIndexBuffers[si] = new IndexBuffer[segmentCounts[si]];
                }
            }
            
            if (segmentVertexBuffers == null) {
                segmentVertexBuffers = new VertexBuffer[sectionCount];
            }
            
            for (si = 0; si < sectionCount; ++si) {
                segmentSizes[si] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                // Two vertices per row with three ints each.
                segmentVerts[si] = new int[3 * segmentSizes[si] * 2];
                segmentCoords[si] = new int[segmentSizes[si] * 2];
                
                for (int v = 0; v < segmentSizes[si] * 2; ++v) {
                    segmentCoords[si][v] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    if (v >= 2) {
                        // coordinates are stored as deltas to the same edge two entries back
                        segmentCoords[si][v] += segmentCoords[si][v - 2];
                    }
                    
                    // Even v is the edge-0 vertex: x and y are absolute 32-bit values and z is an
                    // unsigned 16-bit value with no short cast, so 0..65535. Odd v is the edge-1
                    // vertex: three signed 16-bit deltas from the edge-0 vertex of the same row.
                    if (v % 2 == 0) {
                        segmentVerts[si][v * 3 + 0] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                        segmentVerts[si][v * 3 + 1] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                        segmentVerts[si][v * 3 + 2] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                    } else {
                        int dx = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        int dy = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        int dz = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        
                        segmentVerts[si][v * 3 + 0] = segmentVerts[si][(v - 1) * 3 + 0] + dx;
                        segmentVerts[si][v * 3 + 1] = segmentVerts[si][(v - 1) * 3 + 1] + dy;
                        segmentVerts[si][v * 3 + 2] = segmentVerts[si][(v - 1) * 3 + 2] + dz;
                    }
                }
                
                segmentAngles[si] = new short[segmentSizes[si]];
                for (int a = 0; a < segmentSizes[si]; ++a) {
                    segmentAngles[si][a] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    segmentAngles[si][a] = (short)MathUtil.wrap(segmentAngles[si][a], 1024);
                }
                
                // Row 0 takes row 1's heading, so every section needs at least two rows; with a
                // single row the index fails and the catch ends the parse.
                segmentAngles[si][0] = segmentAngles[si][1];
                // 5000 vertices of capacity, three components of two bytes each, so positions are
                // stored as shorts.
                VertexArray positions = new VertexArray(5000, 3, 2);
                VertexArray texCoords = new VertexArray(5000, 2, 2);
                
                // The scale 8/globalScale undoes the division by 8 below and applies the global
                // scale in a single step.
                if (segmentVertexBuffers[si] == null) {
                    segmentVertexBuffers[si] = new VertexBuffer();
                    segmentVertexBuffers[si].setPositions(positions, 8.0f / Config.globalScale, null);
                }
                
                short[] vertData = new short[3 * segmentSizes[si] * 2];
                // The transform places the section at its first vertex, so the vertex data only
                // has to hold offsets from that vertex.
                segmentTransforms[si] = new Transform();
                segmentTransforms[si].postTranslate(segmentVerts[si][0] / Config.globalScale, segmentVerts[si][1] / Config.globalScale, segmentVerts[si][2] / Config.globalScale);
                
                for (int i = 0; i < vertData.length; ++i) {
                    // i % 3 picks the matching component of vertex 0, so each entry is an offset
                    // from it in units of 8. Example: x 12000 with vertex 0 at 4000 stores 1000,
                    // which the buffer scale turns back into 8000/globalScale. Offsets must fit a
                    // short, so no vertex may lie more than 32767*8 units from vertex 0.
                    vertData[i] = (short)((segmentVerts[si][i] - segmentVerts[si][i % 3]) / 8);
                }
                
                positions.set(0, vertData.length / 3, vertData);
                short[] texData = new short[segmentSizes[si] * 2 * 2];
                
                // Texture v runs along the road, starting at 0 and growing by half the edge-0
                // distance to the next row; u is 0 on edge 0 and 128 on edge 1. With the 1/128
                // scale below, u spans exactly one texture width across the road and v repeats
                // once every 256 distance units.
                int tx = 0;
                for (int i = 0; i < segmentSizes[si]; ++i) {
                    int tu = 0;
                    for (int j = 0; j < 2; ++j) {
                        texData[(i * 2 + j) * 2 + 0] = (short)tu;
                        texData[(i * 2 + j) * 2 + 1] = (short)tx;
                        tu += 128;
                    }
                    
                    // Near the end v is rounded down to a multiple of 128 instead of being
                    // advanced, so the final row lands on a whole texture repeat. Example: v 300
                    // on the second-to-last row gives the last row 256.
                    if (i >= segmentSizes[si] - 2) {
                        tx = tx >> 7 << 7;
                    } else {
                        tx += (segmentCoords[si][i * 2 + 2] - segmentCoords[si][i * 2]) / 2;
                    }
                }
                
                segmentVertexBuffers[si].setTexCoords(0, texCoords, 0.0078125f, null);
                texCoords.set(0, texData.length / 2, texData);
                segmentLengths[si] = segmentCoords[si][segmentCoords[si].length - 1];
                // buildStrips reads segmentStarts, segmentCounts and segmentSizes for si, so it
                // has to run after they are filled.
                buildStrips(si);
            }
            
            if (readSegments) {
                trackSegmentCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                segments = new TrackSegment[trackSegmentCount];
                
                for (int i = 0; i < trackSegmentCount; ++i) {
                    // Number of sections this junction joins.
                    int temp = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                    int[] neighborList = new int[temp];
                    int[] extraData = new int[6 * temp];
                    
                    for (int j = 0; j < temp; ++j) {
                        // Each link is a section index plus one slot byte saying which end of that
                        // section meets this junction; the slot must be 0 or 1 to fit neighbours.
                        neighborList[j] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                        neighbours[neighborList[j]][(short)(data[readPos++] & 255)] = (short)i;
                    }
                    
                    int entryPos = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                    int width = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                    
                    // Six 32-bit values per link, passed unchanged to TrackSegment.
                    for (int k = 0; k < extraData.length; ++k) {
                        extraData[k] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                    }
                    
                    segments[i] = new TrackSegment(neighborList, temp, extraData, extraData.length, entryPos, width, i);
                }
            }
            
            Display2.collectGarbage(false);
        } catch (Exception e) {
            // Ignore exception
        }
        
        return true;
    }

    /**
     * Sets up the road surface: the texture for trackIndex plus trackPolygonMode, which the static
     * block creates once, so every load reconfigures that same mode.
     */
    static void initAppearance(int trackIndex) {
        trackTexture = new TextureHolder();
        trackAppearance = new Appearance();
        trackTexture = TextureHolder.create(1, trackIndex, false, false, 241, 241, false, false);
        
        // 160 is the M3G CULL_BACK constant.
        if (Config.flipCulling) {
            trackPolygonMode.setCulling(160);
        } else {
            trackPolygonMode.setCulling(PolygonMode.CULL_NONE);
        }
        
        // Perspective correction keeps the road texture from warping on long triangles seen at a
        // low angle.
        trackPolygonMode.setPerspectiveCorrectionEnable(true);
        trackAppearance.setPolygonMode(trackPolygonMode);
        trackAppearance.setTexture(0, trackTexture.texture);
    }

    /**
     * Cuts a section into one TriangleStripArray per piece, all indexing the same vertex buffer,
     * where row r has vertices 2r and 2r+1.
     */
    private static void buildStrips(int si) {
        int[] stripLengths = new int[1];
        int startIndex = 0;
        
        for (int i = 0; i < segmentCounts[si]; ++i) {
            if (i == segmentCounts[si] - 1) {
                // The last piece runs from its start row to the section's final row.
                stripLengths[0] = (segmentSizes[si] - segmentStarts[si][i]) * 2;
            } else {
                // The +1 makes neighbouring pieces share their boundary row, so no gap opens
                // between them.
                stripLengths[0] = (segmentStarts[si][i + 1] - segmentStarts[si][i] + 1) * 2;
            }
            
            segmentIndexBuffers[si][i] = new TriangleStripArray(startIndex, stripLengths);
            // Step back one row, two vertices, so the next piece begins on the shared row.
            // Example: starts {0,4} with 10 rows give piece 0 ten indices from vertex 0 and piece
            // 1 twelve indices from vertex 8.
            startIndex += stripLengths[0] - 2;
        }
    }

    /**
     * Reads item definitions and the group table at readPos. Every count is stored one less than
     * its value, so 1 is added after reading.
     */
    static void loadSections(byte[] data) {
        // A stored 0xFFFF gives 65536, which the short cast turns into 0, so no item arrays are
        // made.
        itemCount = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + 1);
        
        int i;
        if (itemCount > 0) {
            itemTypes = new byte[itemCount];
            itemOffsetA = new short[itemCount];
            itemOffsetB = new short[itemCount];
            
            for (i = 0; i < itemCount; ++i) {
                itemTypes[i] = (byte)(data[readPos++] & 255);
                itemOffsetA[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                itemOffsetB[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            }
        }
        
        // The count is cast to a byte, so stored values of 127 and above yield -128..0 and the
        // group arrays and loop are skipped; stored 0..126 give counts of 1..127.
        groupCount = (byte)((data[readPos++] & 255) + 1);
        if (groupCount > 0) {
            groupKind = new byte[groupCount];
            groupSide = new byte[groupCount];
            groupMode = new byte[groupCount];
            groupNode = new byte[groupCount];
            groupPos = new short[groupCount];
            groupEdge = new byte[groupCount];
            groupPosB = new short[groupCount];
            subCount = new byte[groupCount];
            tailCount = new byte[groupCount];
            blockCount = new byte[groupCount];
            subIds = new byte[groupCount][];
            subPos = new short[groupCount][];
            tailIds = new byte[groupCount][];
            blockIds = new byte[groupCount][];
            blockPos = new short[groupCount][];
            blockFlags = new byte[groupCount][];
            groupEndA = new byte[groupCount];
            groupEndB = new byte[groupCount];
            extraCount = new byte[groupCount];
            extraIds = new byte[groupCount][];
            extraPos = new short[groupCount][];
            extraFlagA = new byte[groupCount][];
            extraFlagB = new byte[groupCount][];
        }
        
        for (i = 0; i < groupCount; ++i) {
            groupKind[i] = (byte)(data[readPos++] & 255);
            groupSide[i] = (byte)(data[readPos++] & 255);
            groupMode[i] = (byte)(data[readPos++] & 255);
            groupNode[i] = (byte)(data[readPos++] & 255);
            groupPos[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            groupEdge[i] = (byte)(data[readPos++] & 255);
            groupPosB[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            // Same stored-minus-one byte rule as the group count; the sub, block, tail and extra
            // counts below follow it as well.
            subCount[i] = (byte)((data[readPos++] & 255) + 1);
            
            int j;
            if (subCount[i] > 0) {
                subIds[i] = new byte[subCount[i]];
                subPos[i] = new short[subCount[i]];
            }
            
            for (j = 0; j < subCount[i]; ++j) {
                subIds[i][j] = (byte)(data[readPos++] & 255);
                subPos[i][j] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            }
            
            blockCount[i] = (byte)((data[readPos++] & 255) + 1);
            if (blockCount[i] > 0) {
                blockIds[i] = new byte[blockCount[i]];
                blockPos[i] = new short[blockCount[i]];
                blockFlags[i] = new byte[blockCount[i]];
            }
            
            for (j = 0; j < blockCount[i]; ++j) {
                blockIds[i][j] = (byte)(data[readPos++] & 255);
                blockPos[i][j] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                blockFlags[i][j] = (byte)(data[readPos++] & 255);
            }
            
            tailCount[i] = (byte)((data[readPos++] & 255) + 1);
            if (tailCount[i] > 0) {
                tailIds[i] = new byte[tailCount[i]];
            }
            
            for (j = 0; j < tailCount[i]; ++j) {
                tailIds[i][j] = (byte)(data[readPos++] & 255);
            }
            
            groupEndA[i] = (byte)(data[readPos++] & 255);
            groupEndB[i] = (byte)(data[readPos++] & 255);
            extraCount[i] = (byte)((data[readPos++] & 255) + 1);
            
            if (extraCount[i] > 0) {
                extraIds[i] = new byte[extraCount[i]];
                extraPos[i] = new short[extraCount[i]];
                extraFlagA[i] = new byte[extraCount[i]];
                extraFlagB[i] = new byte[extraCount[i]];
                
                for (j = 0; j < extraCount[i]; ++j) {
                    extraIds[i][j] = (byte)(data[readPos++] & 255);
                    extraPos[i][j] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    // Each extra entry is stored as id, position, then the byte for extraFlagB
                    // before the byte for extraFlagA.
                    extraFlagB[i][j] = (byte)(data[readPos++] & 255);
                    extraFlagA[i][j] = (byte)(data[readPos++] & 255);
                }
            }
        }
    }

    /**
     * Reads the placed objects at readPos, creates a SpriteInstance for each one allowed at the
     * current level, and then loads mesh and property data for those instances.
     */
    static void loadObjects(byte[] data) {
        // drawRanges and visibleSprites are allocated here, so this has to run before
        // buildVisibleSegments and collectObjects.
        drawRanges = new short[5][3];
        visibleSprites = new short[120];
        
        objectCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
        objects = new BaseEffect[objectCount];
        objectTypes = new short[objectCount];
        objectLinkCounts = new short[objectCount];
        objectLinkIds = new short[objectCount * 2];
        objectLinkRanges = new short[objectCount * 2];
        
        int i;
        for (i = 0; i < objectCount; ++i) {
            // The first byte is the lowest Config.level that shows the object; above the current
            // level the slot stays null, but its record, links included, is still read so the
            // cursor stays aligned.
            int temp = data[readPos++] & 255;
            objectTypes[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            
            if (temp <= Config.level) {
                objects[i] = new SpriteInstance();
            } else {
                objects[i] = null;
            }
            
            int entryPos = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
            int width = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
            
            // Two bytes of the record are skipped.
            readPos++;
            readPos++;
            
            short d1 = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            short d2 = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            
            if (objects[i] != null) {
                objects[i].setLayout(entryPos, width, 0, d2, 0, 0, d1);
            }
            
            objectLinkCounts[i] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            
            // Each link is a section id, two skipped bytes and a row. Every object owns two slots
            // starting at 2*i, so the layout holds at most two links per object.
            for (int j = 0; j < objectLinkCounts[i]; ++j) {
                objectLinkIds[2 * i + j] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                readPos++;
                readPos++;
                objectLinkRanges[2 * i + j] = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            }
        }
        
        // Type numbers are 1-based, so type 1 reads mesh index 0. Paths are compared by reference,
        // so consecutive objects share one open resource when pathFor returns the same String
        // object.
        String lastPath = null;
        for (i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
                int meshIndex = objectTypes[i] - 1;
                String resPath = SpriteInstance.pathFor(meshIndex);
                
                if (resPath != lastPath) {
                    Display2.openResource(resPath, true);
                    lastPath = resPath;
                }
                
                byte[] meshData = Display2.readResource(meshIndex, false);
                objects[i].setData(objectTypes[i] - 1, meshData);
            }
        }
        
        Display2.closeResource();
        Display2.clearDataBuffer();
        // /meshprop holds per-mesh extra data indexed like the meshes, and it is read in a second
        // pass once the mesh resources are closed.
        Display2.openResource("/meshprop", true);
        
        for (i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
                int meshIndex = objectTypes[i] - 1;
                byte[] propData = Display2.readResource(meshIndex, false);
                ((SpriteInstance)objects[i]).setExtraData(meshIndex, propData);
            }
        }
        
        Display2.closeResource();
        Display2.clearDataBuffer();
        leftMarkers = new ParticleEmitter(0, 0);
        
        // rightMarkers exists only for banks whose bankInfo column 4 is 1. renderVisible checks the
        // same condition before using it.
        if (Display2.bankInfo[Display2.activeBank][4] == 1) {
            rightMarkers = new ParticleEmitter(0, 1);
        }
    }

    /**
     * Loads the fixed models 92 to 98, each from its own resource, closing and clearing after each
     * read; mesh92, mesh96, mesh97 and mesh98 are drawn by the render methods below, and 92, 95
     * and 97 also take /meshprop data.
     */
    static void loadMeshes() {
        mesh98 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(98), true);
        byte[] data98 = Display2.readResource(98, false);
        mesh98.setData(98, data98);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        mesh96 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(96), true);
        byte[] data96 = Display2.readResource(96, false);
        mesh96.setData(96, data96);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        flares = new Backdrop();
        // The marker is built from the three ambient light components, each cast to a byte.
        marker = new Marker((byte)Display2.ambientLight[0], (byte)Display2.ambientLight[1], (byte)Display2.ambientLight[2]);
        
        mesh95 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(95), true);
        byte[] data95 = Display2.readResource(95, false);
        Display2.closeResource();
        Display2.clearDataBuffer();
        Display2.openResource("/meshprop", true);
        byte[] prop95 = Display2.readResource(95, false);
        mesh95.setData(95, data95);
        mesh95.setExtraData(95, prop95);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        mesh93 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(93), true);
        byte[] data93 = Display2.readResource(93, false);
        mesh93.setData(93, data93);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        mesh94 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(94), true);
        byte[] data94 = Display2.readResource(94, false);
        mesh94.setData(94, data94);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        mesh97 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(97), true);
        byte[] data97 = Display2.readResource(97, false);
        mesh97.setData(97, data97);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        Display2.openResource("/meshprop", true);
        byte[] prop97 = Display2.readResource(97, false);
        mesh97.setData(97, data97);
        mesh97.setExtraData(97, prop97);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        mesh92 = new SpriteInstance();
        Display2.openResource(SpriteInstance.pathFor(92), true);
        byte[] data92 = Display2.readResource(92, false);
        mesh92.setData(92, data92);
        Display2.closeResource();
        Display2.clearDataBuffer();
        
        Display2.openResource("/meshprop", true);
        byte[] prop92 = Display2.readResource(92, false);
        mesh92.setData(92, data92);
        mesh92.setExtraData(92, prop92);
        Display2.closeResource();
        Display2.clearDataBuffer();
        arrowSprite = new ArrowSprite(0, 0, 0);
    }

    /**
     * Sizes the item arrays for the current group. With group sizes, each block adds its group's
     * size, so the block count must not exceed groupSizes.length. Example: three blocks give 3+5+7
     * = 15 items.
     */
    private static void resetItems(int[] groupSizes) {
        itemTotal = 0;
        if (groupSizes != null) {
            for (int i = 0; i < blockCount[Display2.currentPiece]; ++i) {
                itemTotal += groupSizes[i];
            }
        } else {
            // Without group sizes there is one item per block.
            itemTotal = blockCount[Display2.currentPiece];
        }
        
        itemTimers = new byte[itemTotal];
        itemScores = new short[itemTotal];
        itemPositions = new int[itemTotal][4];
        
        // Every item starts waiting, timer 0.
        for (int j = 0; j < itemTotal; ++j) {
            itemTimers[j] = 0;
        }
        
        itemIndex = 0;
    }

    /**
     * Places the current group's items from its blocks: one per block when groupSizes is null,
     * otherwise a line of groupSizes[i] items per block.
     */
    static void buildItems(int[] groupSizes) {
        resetItems(groupSizes);
        
        for (int i = 0; i < blockCount[Display2.currentPiece]; ++i) {
            if (groupSizes == null) {
                addItem(blockIds[Display2.currentPiece][i], blockPos[Display2.currentPiece][i], blockFlags[Display2.currentPiece][i]);
            } else {
                addItemsSpin(blockIds[Display2.currentPiece][i], blockPos[Display2.currentPiece][i], blockFlags[Display2.currentPiece][i], groupSizes[i]);
            }
        }
    }

    /**
     * One item at the block's blend point on row pos, at z 0, facing that row's heading.
     */
    private static void addItem(byte segIdx, short pos, byte flag) {
        itemPositions[itemIndex][0] = blendX(segIdx, flag, pos);
        itemPositions[itemIndex][1] = blendY(segIdx, flag, pos);
        itemPositions[itemIndex][2] = 0;
        itemPositions[itemIndex][3] = segmentAngles[segIdx][pos];
        itemIndex++;
    }

    /**
     * Lays count items in a line along the row heading, starting a measured distance from the
     * block's blend point.
     */
    private static void addItemsSpin(byte segIdx, short pos, byte flag, int count) {
        // In hudMode 3 every line starts from the road centre, blend mode 4.
        if (Display2.hudMode == 3) {
            flag = 4;
        }
        
        // mesh97 is attached at points 0 and 2, and the absolute x distance between them, read
        // from SpriteInstance.outX, becomes the start offset.
        Transform tempTransform = MathUtil.scratch;
        mesh97.attachTo(tempTransform, 5, 0, true, false);
        int xL = SpriteInstance.outX;
        mesh97.attachTo(tempTransform, 5, 2, true, false);
        int xR = SpriteInstance.outX;
        
        int centers = xL - xR < 0 ? -(xL - xR) : xL - xR;
        int rotation = segmentAngles[segIdx][pos];
        
        if (count < 0) {
            rotation += 2048;
        }
        
        // The products are shifted right by 12 to drop the scale of MathUtil.cos and MathUtil.sin,
        // moving the start centers units along rotation.
        int curX = blendX(segIdx, flag, pos) + (centers * MathUtil.cos(rotation) >> 12);
        int curY = blendY(segIdx, flag, pos) + (centers * MathUtil.sin(rotation) >> 12);
        
        // Each item sits 800 units beyond the previous one on the same heading, so the fifth item
        // of a group of 5 is 4000 units past the start point.
        for (int i = 0; i < count; ++i) {
            itemPositions[itemIndex + i][0] = curX + (800 * MathUtil.cos(rotation) >> 12);
            itemPositions[itemIndex + i][1] = curY + (800 * MathUtil.sin(rotation) >> 12);
            itemPositions[itemIndex + i][2] = 0;
            itemPositions[itemIndex + i][3] = rotation;
            curX = itemPositions[itemIndex + i][0];
            curY = itemPositions[itemIndex + i][1];
        }
        
        itemIndex += count;
    }

    /**
     * Items with timer -1 are gone; waiting and flying items are drawn when they are near the
     * camera.
     */
    private static void renderPickups(Graphics3D g3d) {
        for (int i = 0; i < itemTotal; ++i) {
            if (itemTimers[i] != -1) {
                mesh92.setPlacement(itemPositions[i][0], itemPositions[i][1], itemPositions[i][2], itemPositions[i][3], 0, 0);
                
                if (Display2.hudMode == 3) {
                    mesh92.setScale(5.0f, 1.0f, 1.0f);
                }
                
                // The range is squared to match isWithinRange: (7500+500)² = 64,000,000 with vsync
                // and (4500+500)² = 25,000,000 without.
                long renderDistance = (long)(((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500));
                if (isWithinRange(renderDistance, mesh92.posX, mesh92.posY)) {
                    mesh92.render(g3d);
                }
            }
        }
    }

    /**
     * Only an item whose timer is exactly 0 can be taken, and only while the player is no more
     * than 50 units high.
     */
    static void updateItems() {
        for (int i = 0; i < itemTotal; ++i) {
            if (itemTimers[i] != -1 && itemTimers[i] <= 0 && Display2.player.posZ <= 50) {
                mesh92.setPlacement(itemPositions[i][0], itemPositions[i][1], itemPositions[i][2], itemPositions[i][3], 0, 0);
                
                // On contact the item starts a 20-frame fly-away in the player's current heading.
                if (RacerCar.overlapsSprite(Display2.player, mesh92, 1600)) {
                    // The counter is not raised in phase 7.
                    if (Display2.phase != 7) {
                        Display2.currentValue++;
                    }
                    
                    Display2.playSfx(1, 1);
                    itemTimers[i] = 20;
                    itemScores[i] = (short)Display2.player.heading;
                    
                    // In hudMode 3, taking any item marks its whole group.
                    if (Display2.hudMode == 3) {
                        markGroupTaken(i);
                    }
                }
            }
        }
        
        // Timers advance after the contact checks, so an item taken in this call also moves in
        // this call and is left with 19 frames.
        tickItemTimers();
    }

    /**
     * Each call moves a flying item 100 units along its stored heading and raises it 100 + 256 =
     * 356; after 20 calls it has climbed 7120 and its timer becomes -1, which hides it for good.
     */
    private static void tickItemTimers() {
        for (int i = 0; i < itemTotal; ++i) {
            if (itemTimers[i] <= 0) {
                continue;
            }
            
            itemPositions[i][0] += 100 * MathUtil.cos(itemScores[i]) >> 12;
            itemPositions[i][1] += 100 * MathUtil.sin(itemScores[i]) >> 12;
            itemPositions[i][2] += 100;
            itemPositions[i][2] += 256;
            
            if (--itemTimers[i] <= 0) {
                itemTimers[i] = -1;
            }
        }
    }

    /**
     * Drops the item arrays; renderPickups, updateItems and tickItemTimers read itemTotal first,
     * so with it at 0 they touch nothing.
     */
    static void clearItems() {
        itemTotal = 0;
        itemIndex = 0;
        itemTimers = null;
        itemScores = null;
        itemPositions = null;
    }

    /**
     * Builds the pose of each block of the current group for mesh97, then rebuilds the grouped
     * items and clears the group flags.
     */
    static void buildDrawPositions() {
        drawPositions = new int[blockCount[Display2.currentPiece]][4];
        pickedItem = -1;
        
        for (int i = 0; i < blockCount[Display2.currentPiece]; ++i) {
            drawPositions[i][0] = blendX(blockIds[Display2.currentPiece][i], blockFlags[Display2.currentPiece][i], blockPos[Display2.currentPiece][i]);
            drawPositions[i][1] = blendY(blockIds[Display2.currentPiece][i], blockFlags[Display2.currentPiece][i], blockPos[Display2.currentPiece][i]);
            drawPositions[i][2] = 0;
            
            // The block faces the row heading turned by 1024; a further 2048 below reverses that
            // direction.
            int rotation = segmentAngles[blockIds[Display2.currentPiece][i]][blockPos[Display2.currentPiece][i]] + 1024;
            int firstSeg = Display2.findNeighborDirection(blockIds[Display2.currentPiece][i]);
            
            // The extra half turn applies when Display2.findNeighborDirection for the block's
            // section returns the junction at its row-0 end, unless that section is groupEdge.
            if (firstSeg == neighbours[blockIds[Display2.currentPiece][i]][0] && blockIds[Display2.currentPiece][i] != groupEdge[Display2.currentPiece]) {
                rotation += 2048;
            }
            
            drawPositions[i][3] = rotation;
        }
        
        // Items are always grouped here, so the current group must have no more than six blocks.
        buildItems(itemGroupSizes);
        
        for (int i = 0; i < itemFlags.length; ++i) {
            itemFlags[i] = 0;
        }
    }

    /**
     * Draws mesh97 at every block pose, only in hudMode 3, outside phase 1, and with a group
     * chosen.
     */
    private static void renderItems(Graphics3D g3d) {
        if (Display2.currentPiece != -1 && Display2.phase != 1 && Display2.hudMode == 3 && mesh97 != null) {
            for (int i = 0; i < blockCount[Display2.currentPiece]; ++i) {
                mesh97.setPlacement(drawPositions[i][0], drawPositions[i][1], drawPositions[i][2], drawPositions[i][3], 0, 0);
                mesh97.render(g3d);
            }
        }
    }

    /**
     * While the player is airborne no pick is tested and its target is cleared. Otherwise the
     * first block that mesh97 collides with wins and the loop stops, so at most one pick starts
     * per call.
     */
    static void checkItemPick() {
        if (Display2.player.inAir) {
            Display2.player.setTarget(-1);
        } else {
            if (Display2.currentPiece != -1 && Display2.phase != 1 && mesh97 != null) {
                for (int i = 0; i < blockCount[Display2.currentPiece]; ++i) {
                    mesh97.setPlacement(drawPositions[i][0], drawPositions[i][1], drawPositions[i][2], drawPositions[i][3], 0, 0);
                    
                    if (Display2.player.tryCollide(mesh97, 1600)) {
                        pickedItem = i;
                        startPick();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Duration grows with speed: at 160 km/h, pickTimer = 26 + 20 = 46 and aiTimer = 460. The roll
     * rises by (15 + 2) * 11 = 187 and is capped at 1024.
     */
    private static void startPick() {
        Display2.playSfx(3, 1);
        pickTimer = 26 + (Display2.player.speedKmh >> 3);
        firstFrame = false;
        Display2.player.vertVel = 0;
        Display2.player.inAir = true;
        Display2.player.rollAngle += (15 + (Display2.player.speedKmh >> 6)) * 11;
        Display2.player.rollAngle = 1024 < Display2.player.rollAngle ? 1024 : Display2.player.rollAngle;
        Display2.aiTimer = pickTimer * 10;
    }

    /**
     * itemFlags is indexed by the picked block, with one flag per group slot, and a -1 left by
     * markGroupTaken is kept.
     */
    static void releaseItem() {
        pickTimer = 0;
        
        if (pickedItem < 0) {
            return;
        }
        
        if (itemFlags[pickedItem] != -1) {
            itemFlags[pickedItem] = 1;
        }
    }

    /**
     * Maps an item index to its group through the running total of group sizes. Example: index 9
     * passes the totals 3 and 8 and stops at 15, so group 2 is marked.
     */
    private static void markGroupTaken(int idx) {
        int sum = 0;
        
        for (int i = 0; i < itemGroupSizes.length; ++i) {
            sum += itemGroupSizes[i];
            if (sum > idx) {
                itemFlags[i] = -1;
                return;
            }
        }
    }

    /**
     * Releases the block poses and then the items, so neither draw pass nor the item checks have
     * data left.
     */
    static void clearDrawPositions() {
        if (drawPositions != null) {
            for (int i = 0; i < drawPositions.length; ++i) {
                drawPositions[i] = null;
            }
            
            drawPositions = null;
        }
        
        clearItems();
    }

    /**
     * Same as sectionDistance on the current section.
     */
    private static int distanceInSection(int from, int to) {
        return sectionDistance(segIndex, from, to);
    }

    /**
     * Distance between two rows along edge 0, the absolute difference of their running distances,
     * so the order of from and to does not matter.
     */
    private static int sectionDistance(int secIdx, int from, int to) {
        if (from == to) {
            return 0;
        } else if (segmentCoords[secIdx][to * 2] - segmentCoords[secIdx][from * 2] < 0) {
            return -(segmentCoords[secIdx][to * 2] - segmentCoords[secIdx][from * 2]);
        } else {
            return segmentCoords[secIdx][to * 2] - segmentCoords[secIdx][from * 2];
        }
    }

    /**
     * Distance along the track between two rows. Within one section it is a direct measure; across
     * sections it is the distance from each row to the ends where the two sections meet at a
     * shared junction.
     */
    static int pathDistance(int sec1, int pos1, int sec2, int pos2) {
        if (pos1 == pos2 && sec1 == sec2) {
            return 0;
        } else if (sec1 == sec2) {
            return sectionDistance(sec1, pos1, pos2);
        } else {
            int a = 0;
            int b = 0;
            
            // Find which ends of the two sections share a junction, testing the slot pairs in a
            // fixed order and taking the first match.
            if (neighbours[sec1][0] == neighbours[sec2][0]) {
                a = 0;
                b = 0;
            } else if (neighbours[sec1][1] == neighbours[sec2][0]) {
                b = 1;
                a = 0;
            } else if (neighbours[sec1][0] == neighbours[sec2][1]) {
                b = 0;
                a = 1;
            } else {
                if (neighbours[sec1][1] != neighbours[sec2][1]) {
                    // -1 when the sections share no junction at any end.
                    return -1;
                }
                
                a = 1;
                b = 1;
            }
            
            // Slot 1 means the section's last row; slot 0 stays row 0.
            if (b == 1) {
                b = segmentSizes[sec1] - 1;
            }
            
            if (a == 1) {
                a = segmentSizes[sec2] - 1;
            }
            
            // Example: when both sections meet at their row-0 ends, rows 3 and 7 give the edge-0
            // distance from row 3 to row 0 of sec1 plus that from row 7 to row 0 of sec2.
            return sectionDistance(sec1, pos1, b) + sectionDistance(sec2, pos2, a);
        }
    }

    /**
     * Puts the car on row offset of section, or on junction body when it is not -1, and picks the
     * strip piece for that row.
     */
    static void setPosition(int body, int section, int offset) {
        segIndex = section;
        activeBody = body;
        
        // A piece matches when its start is at or below offset and the next start is above it; the
        // last piece takes every row from its start on.
        for (int i = 0; i < segmentCounts[segIndex]; ++i) {
            if (i == segmentCounts[segIndex] - 1) {
                stripIndex = i;
                break;
            }
            
            if (segmentStarts[segIndex][i] <= offset && offset < segmentStarts[segIndex][i + 1]) {
                stripIndex = i;
                break;
            }
        }
        
        // Speed scale and cap return to the track defaults only when those defaults are positive.
        if (defaultSpeed > 0) {
            speedCap = defaultSpeed;
        }
        
        if (defaultCap > 0) {
            speedMax = defaultCap;
        }
        
        position = offset;
    }

    /**
     * Draws the objects listed by collectObjects, with optional bobbing and tinting, and then a
     * marker particle at each of their attach points.
     */
    private static void renderVisible(Graphics3D g3d, int speed, short[] objectIndices) {
        renderedObjects = 0;
        
        if (objectIndices == null) {
            return;
        }
        
        // Each entry is cast to SpriteInstance; loadObjects creates no other kind, and
        // collectObjects lists only slots that are not null.
        for (int i = 0; i < visibleCount; ++i) {
            BaseEffect obj = objects[objectIndices[i]];
            
            // speed 0, as renderTrack passes, leaves the parameter alone; 1 sets it to 0 and any
            // other value sets 2048.
            if (obj.isActive() && speed != 0) {
                obj.setParam(speed == 1 ? 0 : 2048);
            }
            
            SpriteInstance inst = (SpriteInstance)obj;
            if (!inst.isLive()) {
                continue;
            }
            
            int originalZ = inst.posZ;
            int level = inst.getLevel();
            
            // In game state 22, levels 2 to 5 bob in height with frameCounter. Only z is put back after
            // rendering; the angle set here stays.
            if (level >= 2 && level <= 5 && Display2.gameState == 22) {
                // Example: frameCounter 10 gives angle 1300, and the z offset 100*cos>>12 stays
                // within ±100 units.
                int angle = Display2.frameCounter * 130;
                int zOffset = 100 * MathUtil.cos(angle) >> 12;
                inst.setPlacement(inst.posX, inst.posY, inst.posZ + zOffset, 0, 0, 0);
                inst.setParam(angle);
            }
            
            // Flag 64 together with Config.showMarkers adds a tinted pass before the normal
            // render.
            if (Config.showMarkers && inst.hasFlag(64)) {
                inst.renderTinted(g3d, 0, 0, -1727855869);
            }
            
            inst.render(g3d);
            ++renderedObjects;
            
            if (level >= 2 && level <= 5) {
                inst.setPlacement(inst.posX, inst.posY, originalZ, 0, 0, 0);
            }
            
            // animFrames[model][1] lists the attach points drawn with rightMarkers, and [0] those
            // drawn with leftMarkers; each point gets one particle render at its attached
            // position.
            int numStrips = 0;
            if (SpriteInstance.animFrames[inst.modelIndex] != null && SpriteInstance.animFrames[inst.modelIndex][1] != null) {
                numStrips = SpriteInstance.animFrames[inst.modelIndex][1].length;
            }
            
            // rightMarkers is created only when bankInfo column 4 is 1, so this check must stay with
            // the loop.
            if (numStrips != 0 && Display2.bankInfo[Display2.activeBank][4] == 1) {
                Transform t = rightMarkers.transform;
                for (int j = 0; j < numStrips; ++j) {
                    inst.attachTo(t, 1, j, true, false);
                    rightMarkers.posX = SpriteInstance.outX;
                    rightMarkers.posY = SpriteInstance.outY;
                    rightMarkers.posZ = SpriteInstance.outZ;
                    rightMarkers.render(g3d);
                }
            }
            
            numStrips = 0;
            if (SpriteInstance.animFrames[inst.modelIndex] != null && SpriteInstance.animFrames[inst.modelIndex][0] != null) {
                numStrips = SpriteInstance.animFrames[inst.modelIndex][0].length;
            }
            
            if (numStrips != 0) {
                Transform t = leftMarkers.transform;
                for (int j = 0; j < numStrips; ++j) {
                    inst.attachTo(t, 0, j, true, false);
                    leftMarkers.posX = SpriteInstance.outX;
                    leftMarkers.posY = SpriteInstance.outY;
                    leftMarkers.posZ = SpriteInstance.outZ;
                    leftMarkers.render(g3d);
                }
            }
        }
        
        if (-1 != pendingClear) {
            pendingClear = -1;
        }
    }

    /**
     * Lists in segmentRange the strip pieces covering rows from..to of a section and returns their
     * count. Example: starts {0,4,9} and rows 5..10 give pieces 1 and 2.
     */
    private static int collectRange(int secIdx, int from, int to) {
        int fromPos = findSectionIndex(secIdx, from);
        int toPos = findSectionIndex(secIdx, to);
        
        for (int i = fromPos; i <= toPos; ++i) {
            segmentRange[i - fromPos] = (short)i;
        }
        
        return toPos - fromPos + 1;
    }

    /**
     * Returns the piece whose start row is the last one not above value; a value below the first
     * start gives -1.
     */
    private static int findSectionIndex(int segIdx, int value) {
        for (int i = 0; i < segmentCounts[segIdx]; ++i) {
            if (segmentStarts[segIdx][i] > value) {
                return i - 1;
            }
        }
        
        return segmentCounts[segIdx] - 1;
    }

    /**
     * Draws in a fixed order: road pieces and both walls for each draw range, then the junctions
     * in neighbourIdx, collected objects, side markers, pickups and block items. drawRanges,
     * neighbourIdx and visibleSprites must already be filled.
     */
    static void renderTrack(Graphics3D g3d) {
        renderedSegments = 0;
        renderedBackdrops = 0;
        
        for (int i = 0; i < drawCount; ++i) {
            int count = collectRange(drawRanges[i][0], drawRanges[i][1], drawRanges[i][2]);
            
            for (int j = 0; j < count; ++j) {
                ++renderedSegments;
                // All pieces of a section share its vertex buffer and transform; only the strip
                // differs.
                g3d.render(segmentVertexBuffers[drawRanges[i][0]], segmentIndexBuffers[drawRanges[i][0]][segmentRange[j]], trackAppearance, segmentTransforms[drawRanges[i][0]]);
            }
            
            ++renderedBackdrops;
            // Wall 0 is translated to the section's first edge-0 vertex and wall 1 to its first
            // edge-1 vertex, matching the offsets buildMeshBuffers stored, and each wall uses its
            // own culling mode.
            flareAppearance.setPolygonMode(objectModes[0]);
            objectTransform.setIdentity();
            objectTransform.postTranslate(segmentVerts[drawRanges[i][0]][0] / Config.globalScale, segmentVerts[drawRanges[i][0]][1] / Config.globalScale, segmentVerts[drawRanges[i][0]][2] / Config.globalScale);
            g3d.render(objectBuffers[drawRanges[i][0]][0], objectStrips[drawRanges[i][0]], flareAppearance, objectTransform);
            
            objectTransform.setIdentity();
            objectTransform.postTranslate(segmentVerts[drawRanges[i][0]][3] / Config.globalScale, segmentVerts[drawRanges[i][0]][4] / Config.globalScale, segmentVerts[drawRanges[i][0]][5] / Config.globalScale);
            flareAppearance.setPolygonMode(objectModes[1]);
            g3d.render(objectBuffers[drawRanges[i][0]][1], objectStrips[drawRanges[i][0]], flareAppearance, objectTransform);
        }
        
        // Then the junctions: the one the car is on, or the two at the ends of its section.
        for (int i = 0; i < 2; ++i) {
            if (neighbourIdx[i] != -1) {
                segments[neighbourIdx[i]].render(g3d);
            }
        }
        
        renderVisible(g3d, 0, visibleSprites);
        
        renderSideObjects(g3d);
        renderPickups(g3d);
        renderItems(g3d);
    }

    /**
     * Draws group markers, the route marker, triggers and the junction back faces for the current
     * phase. Any exception stops the rest of this pass for the call and is ignored.
     */
    private static void renderSideObjects(Graphics3D g3d) {
        try {
            // Phase 6 draws one trigger per extra entry of the current group.
            if (Display2.phase == 6) {
                for (int i = 0; i < extraCount[Display2.currentPiece]; ++i) {
                    Display2.triggers[i].render(g3d);
                }
            }
            
            if (Display2.phase == 0) {
                for (int i = 0; i < groupCount; ++i) {
                    // A group marker is skipped when its cell kind is 7, or when the kind is 5 and
                    // the collision value is -2.
                    if ((Display2.cellKinds[Display2.activeBank][i] != 5 || Display2.collisionMap[Display2.activeBank][i] != -2) && Display2.cellKinds[Display2.activeBank][i] != 7) {
                        // The marker stands at the centre of row groupPos on section groupNode, 10
                        // units up.
                        mesh98.posX = midX((int)groupNode[i], (int)groupPos[i]);
                        mesh98.posY = midY(groupNode[i], groupPos[i]);
                        mesh98.posZ = 10;
                        
                        long renderDistance = (long)(((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500));
                        if (isWithinRange(renderDistance, mesh98.posX, mesh98.posY)) {
                            mesh98.setPlacement(mesh98.posX, mesh98.posY, mesh98.posZ, 0, 0, 0);
                            mesh98.render(g3d);
                        }
                    }
                }
            } else {
                if (Display2.phase == 1) {
                    // Phase 1 leaves here, so neither the route marker nor the junction back faces
                    // are drawn in it.
                    return;
                }
                
                // The route marker sits one row past groupPosB on section groupEdge, one row
                // before it when the last tail junction is that section's row-0 end, and on the
                // row itself when the group has no tails.
                int offset = 1;
                if (tailCount[Display2.currentPiece] > 0) {
                    if (neighbours[groupEdge[Display2.currentPiece]][0] == tailIds[Display2.currentPiece][tailCount[Display2.currentPiece] - 1]) {
                        offset = -1;
                    }
                } else {
                    offset = 0;
                }
                
                mesh96.posX = midX(groupEdge[Display2.currentPiece], groupPosB[Display2.currentPiece] + offset);
                mesh96.posY = midY(groupEdge[Display2.currentPiece], groupPosB[Display2.currentPiece] + offset);
                mesh96.posZ = 0;
                
                // This range is doubled: 128,000,000 with vsync and 50,000,000 without.
                long renderDistance = (long)(((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500) << 1);
                // The marker only shows once routeIndex is not 0 or while stuckFlag is set.
                if (isWithinRange(renderDistance, mesh96.posX, mesh96.posY) && (Display2.routeIndex != 0 || Display2.stuckFlag)) {
                    mesh96.setPlacement(mesh96.posX, mesh96.posY, mesh96.posZ, segmentAngles[groupEdge[Display2.currentPiece]][groupPosB[Display2.currentPiece]], 0, 0);
                    mesh96.render(g3d);
                }
            }
            
            // The junction in player.nodeCode is drawn when set; otherwise both ends of the
            // player's section are drawn if within range.
            if (Display2.player.nodeCode != -1) {
                segments[Display2.player.nodeCode].renderBack(g3d);
            } else {
                for (int i = 0; i < 2; ++i) {
                    long renderDistance = (long)(((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500));
                    if (neighbours[Display2.player.segmentSlot][i] != -1 && isWithinRange(renderDistance, segments[neighbours[Display2.player.segmentSlot][i]].posX, segments[neighbours[Display2.player.segmentSlot][i]].posY)) {
                        segments[neighbours[Display2.player.segmentSlot][i]].renderBack(g3d);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    /**
     * Edge-0 x of a row in the current section; rows are six ints apart.
     */
    static int vertexX(int idx) {
        return rawX(segIndex, idx);
    }

    static int vertexY(int idx) {
        return rawY(segIndex, idx);
    }

    /**
     * Edge-0 vertex of a row; the next* variants read edge 1, three ints further on.
     */
    private static int rawX(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 0];
    }

    private static int rawY(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 1];
    }

    private static int rawZ(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 2];
    }

    static int nextX(int idx) {
        return nextRawX(segIndex, idx);
    }

    static int nextY(int idx) {
        return nextRawY(segIndex, idx);
    }

    private static int nextRawX(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 3 + 0];
    }

    private static int nextRawY(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 3 + 1];
    }

    private static int nextRawZ(int secIdx, int idx) {
        return segmentVerts[secIdx][idx * 3 * 2 + 3 + 2];
    }

    /**
     * Centre of a row. Since + binds tighter than >>, this halves the sum. Example: edges at x
     * 1000 and 1401 give 1200.
     */
    static int midX(int secIdx, int idx) {
        return rawX(secIdx, idx) + nextRawX(secIdx, idx) >> 1;
    }

    static int midY(int secIdx, int idx) {
        return rawY(secIdx, idx) + nextRawY(secIdx, idx) >> 1;
    }

    static int midZ(int secIdx, int idx) {
        return nextRawZ(secIdx, idx) + rawZ(secIdx, idx) >> 1;
    }

    /**
     * A junction's own position while on a junction, otherwise the centre of row idx in the
     * current section.
     */
    static int centerX(int idx) {
        if (activeBody != -1) {
            return segments[activeBody].posX;
        } else {
            return vertexX(idx) + nextX(idx) >> 1;
        }
    }

    static int centerY(int idx) {
        if (activeBody != -1) {
            return segments[activeBody].posY;
        } else {
            return vertexY(idx) + nextY(idx) >> 1;
        }
    }

    /**
     * Nine points across a row in quarter steps of half the width: 0 is edge 1, 4 the centre and 8
     * edge 0. Example: edge 0 at x 0 and edge 1 at 800 give modes 0..8 as 800, 700, 600, 500, 400,
     * 300, 200, 100, 0. Any other mode gives 0.
     */
    static int blendX(int secIdx, int mode, int idx) {
        switch (mode) {
            case 0:
                return nextRawX(secIdx, idx);
            case 1:
                return nextRawX(secIdx, idx) * 3 + midX(secIdx, idx) >> 2;
            case 2:
                return nextRawX(secIdx, idx) + midX(secIdx, idx) >> 1;
            case 3:
                return nextRawX(secIdx, idx) + midX(secIdx, idx) * 3 >> 2;
            case 4:
                return midX(secIdx, idx);
            case 5:
                return rawX(secIdx, idx) + midX(secIdx, idx) * 3 >> 2;
            case 6:
                return rawX(secIdx, idx) + midX(secIdx, idx) >> 1;
            case 7:
                return rawX(secIdx, idx) * 3 + midX(secIdx, idx) >> 2;
            case 8:
                return rawX(secIdx, idx);
            default:
                return 0;
        }
    }

    /**
     * Same nine steps as blendX, applied to y.
     */
    static int blendY(int secIdx, int mode, int idx) {
        switch (mode) {
            case 0:
                return nextRawY(secIdx, idx);
            case 1:
                return nextRawY(secIdx, idx) * 3 + midY(secIdx, idx) >> 2;
            case 2:
                return nextRawY(secIdx, idx) + midY(secIdx, idx) >> 1;
            case 3:
                return nextRawY(secIdx, idx) + midY(secIdx, idx) * 3 >> 2;
            case 4:
                return midY(secIdx, idx);
            case 5:
                return rawY(secIdx, idx) + midY(secIdx, idx) * 3 >> 2;
            case 6:
                return rawY(secIdx, idx) + midY(secIdx, idx) >> 1;
            case 7:
                return rawY(secIdx, idx) * 3 + midY(secIdx, idx) >> 2;
            case 8:
                return rawY(secIdx, idx);
            default:
                return 0;
        }
    }

    /**
     * Same nine steps as blendX, applied to z.
     */
    static int blendZ(int secIdx, int mode, int idx) {
        switch (mode) {
            case 0:
                return nextRawZ(secIdx, idx);
            case 1:
                return nextRawZ(secIdx, idx) * 3 + midZ(secIdx, idx) >> 2;
            case 2:
                return nextRawZ(secIdx, idx) + midZ(secIdx, idx) >> 1;
            case 3:
                return nextRawZ(secIdx, idx) + midZ(secIdx, idx) * 3 >> 2;
            case 4:
                return midZ(secIdx, idx);
            case 5:
                return rawZ(secIdx, idx) + midZ(secIdx, idx) * 3 >> 2;
            case 6:
                return rawZ(secIdx, idx) + midZ(secIdx, idx) >> 1;
            case 7:
                return rawZ(secIdx, idx) * 3 + midZ(secIdx, idx) >> 2;
            case 8:
                return rawZ(secIdx, idx);
            default:
                return 0;
        }
    }

    /**
     * Walks the current section's strip between vertex indices from and to, where each triangle is
     * vertices i-2, i-1 and i, and returns the first vertex of the first triangle containing (x,
     * y), or -999999. Only x and y are used, so the test is top-down.
     */
    private static int findStripHit(int x, int y, int from, int to) {
        int ax = segmentVerts[segIndex][from * 3 + 0];
        int ay = segmentVerts[segIndex][from * 3 + 1];
        int bx = segmentVerts[segIndex][from * 3 + 3];
        int by = segmentVerts[segIndex][from * 3 + 4];
        
        for (int i = from + 2; i < to; ++i) {
            int cx = segmentVerts[segIndex][i * 3 + 0];
            int cy = segmentVerts[segIndex][i * 3 + 1];
            
            // Three edge cross products; the point is inside when all three share a sign, and
            // either sign is accepted because strip triangles alternate winding.
            long ab = (y - ay) * (bx - ax) - (x - ax) * (by - ay);
            long bc = (y - by) * (cx - bx) - (x - bx) * (cy - by);
            long ca = (y - cy) * (ax - cx) - (x - cx) * (ay - cy);
            
            if ((bc < 5000L && bc > -5000L) || (ab < 5000L && ab > -5000L) || (ca < 5000L && ca > -5000L)) {
                // near an edge: fall back to a crossing-number test
                boolean inside = false;
                // A ray toward +x is tested against each edge, and an odd number of crossings
                // means inside.
                if ((ay <= y && y < cy || cy <= y && y < ay) && x < (cx - ax) * (y - ay) / (cy - ay) + ax) {
                    inside = true;
                }
                if ((by <= y && y < ay || ay <= y && y < by) && x < (ax - bx) * (y - by) / (ay - by) + bx) {
                    inside = !inside;
                }
                if ((cy <= y && y < by || by <= y && y < cy) && x < (bx - cx) * (y - cy) / (by - cy) + cx) {
                    inside = !inside;
                }
                if (inside) {
                    return i - 2;
                }
            } else if (ab * bc > 0L && bc * ca > 0L) {
                return i - 2;
            }
            
            // Slide the window one vertex along the strip.
            ax = bx;
            ay = by;
            bx = cx;
            by = cy;
        }
        
        return -999999;
    }

    /**
     * Row heading with bounds checks: 0 when the section or row is out of range.
     */
    static int curveAt(int secIdx, int idx) {
        if (secIdx >= segmentAngles.length) {
            return 0;
        } else if (idx >= segmentAngles[secIdx].length) {
            return 0;
        } else {
            return segmentAngles[secIdx][idx];
        }
    }

    /**
     * Row heading in the current section, or 0 on a junction.
     */
    static int curveHere(int idx) {
        return activeBody == -1 ? segmentAngles[segIndex][idx] : 0;
    }

    /**
     * Tests whether (x, y) lies on the track near the car and, with update, moves the car to the
     * hit section and row or junction. probeHit is set even without update.
     */
    static boolean findOnTrack(int x, int y, boolean update) {
        probeHit = -1;
        if (activeBody == -1) {
            // Search window: rows position-4 to position+8 as vertex indices, clamped to the
            // section. Example: position 10 tests vertices 12 to 36.
            int from = (position - 4) * 2;
            int to = (position + 8) * 2;
            
            if (from < 0) {
                from = 0;
            }
            
            if (to > 2 * segmentSizes[segIndex]) {
                to = 2 * segmentSizes[segIndex];
            }
            
            int hit = findStripHit(x, y, from, to);
            if (hit >= 0) {
                probeHit = hit;
                if (update) {
                    hitPos = hit;
                    // hit is a vertex index, so halving it gives the row.
                    position = hitPos >> 1;
                }
                return true;
            }
            
            // Off the nearby strip, the junctions at both ends are tried; a hit there moves the
            // car onto that junction at position 0.
            for (int i = 0; i < 2; ++i) {
                if (neighbours[segIndex][i] != -1) {
                    hit = segments[neighbours[segIndex][i]].hitTest(x, y);
                    if (hit >= 0) {
                        if (update) {
                            hitPos = hit;
                            activeBody = neighbours[segIndex][i];
                            position = 0;
                        }
                        return true;
                    }
                }
            }
        } else {
            // On a junction, the junction itself is tested first, then the whole strip of each
            // enabled linked section; a hit there moves the car back onto that section.
            int hit = segments[activeBody].hitTest(x, y);
            if (hit >= 0) {
                if (update) {
                    hitPos = hit;
                }
                return true;
            }
            
            for (int i = 0; i < segments[activeBody].linkCount; ++i) {
                segIndex = segments[activeBody].links[i];
                int to = 2 * segmentSizes[segments[activeBody].links[i]];
                
                if (segmentEnabled[segIndex]) {
                    hit = findStripHit(x, y, 0, to);
                    if (hit >= 0) {
                        if (update) {
                            hitPos = hit;
                            activeBody = -1;
                            position = hitPos >> 1;
                        }
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Projects (x, y) onto the line across a row and scales the result so edge 0 maps to 0 and
     * edge 1 to speedCap; on a junction it returns 0.
     */
    static int lateralOffset(int vertIdx, int x, int y) {
        if (activeBody == -1) {
            // An even vertIdx is an edge-0 vertex, so the line runs from it to its own edge 1; an
            // odd one uses the next row's two vertices.
            int rowOffset = (vertIdx & 1) == 0 ? 1 : 0;
            int idx1 = 0;
            int idx2 = 1;
            
            if (rowOffset == 0) {
                idx1 = 1;
                idx2 = 2;
            }
            
            int ax = segmentVerts[segIndex][(vertIdx + idx1) * 3 + 0];
            int ay = segmentVerts[segIndex][(vertIdx + idx1) * 3 + 1];
            int dx = segmentVerts[segIndex][(vertIdx + idx2) * 3 + 0] - ax;
            int dy = segmentVerts[segIndex][(vertIdx + idx2) * 3 + 1] - ay;
            
            // Both terms are shifted by 8, and the shift cancels in the division.
            int dot = ((x - ax) * dx + (y - ay) * dy) >> 8;
            int length = (dx * dx + dy * dy) >> 8;
            int result;
            
            if (length == 0) {
                result = 0;
            } else {
                // Example: edge 0 at (0,0), edge 1 at (0,800) and point (0,400) give dot 1250 and
                // length 2500, so with speedCap 3400 the result is 1700. The result is not
                // clamped, so points beyond an edge fall outside 0..speedCap.
                result = speedCap * dot / length;
            }
            
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Height at (x, y) by interpolating z between vertIdx and the same edge one row on; 0 on a
     * junction or past the last row.
     */
    private static int forwardOffset(int vertIdx, int x, int y) {
        if (activeBody != -1) {
            return 0;
        } else if ((vertIdx + 2) * 3 + 2 >= segmentVerts[segIndex].length) {
            return 0;
        } else {
            int ax = segmentVerts[segIndex][(vertIdx + 0) * 3 + 0];
            int ay = segmentVerts[segIndex][(vertIdx + 0) * 3 + 1];
            int az = segmentVerts[segIndex][(vertIdx + 0) * 3 + 2];
            
            int dx = segmentVerts[segIndex][(vertIdx + 2) * 3 + 0] - ax;
            int dy = segmentVerts[segIndex][(vertIdx + 2) * 3 + 1] - ay;
            int dz = segmentVerts[segIndex][(vertIdx + 2) * 3 + 2] - az;
            
            int dot = (int)((long)(x - ax) * dx + (y - ay) * dy >> 8);
            int length = (int)((long)dx * dx + dy * dy >> 8);
            int result;
            
            if (length == 0) {
                result = 0;
            } else {
                // Example: a at (0,0,100), the next row at (1000,0,300) and point (500,0) give a
                // fraction of 512 out of 1024, so the height is 100 + 100 = 200.
                result = 1024 * dot / length;
            }
            
            // Clamping keeps the height between the two vertices when the point projects beyond
            // either of them.
            result = 1024 < result ? 1024 : result;
            result = 0 > result ? 0 : result;
            return az + (result * dz >> 10);
        }
    }

    /**
     * Ground height under (x, y), or -999999 when the point is on no nearby strip or junction.
     */
    static int offsetFromTrack(int x, int y) {
        if (findOnTrack(x, y, false)) {
            // A junction, like forwardOffset off a section, gives height 0.
            return probeHit >= 0 ? forwardOffset(probeHit, x, y) : 0;
        }
        
        return -999999;
    }

    /**
     * First row at or after targetVert, or at or before it when forward is false, whose edge-0
     * distance from targetVert reaches targetOffset; -999999 when none does or targetVert is out
     * of range.
     */
    static int nearestIndex(int targetVert, int targetOffset, boolean forward) {
        int result = -999999;
        
        if (targetVert < segmentSizes[segIndex]) {
            if (forward) {
                for (int i = targetVert; i < segmentSizes[segIndex]; ++i) {
                    if (distanceInSection(targetVert, i) >= targetOffset) {
                        return i;
                    }
                }
            } else {
                for (int i = targetVert; i >= 0; --i) {
                    if (distanceInSection(i, targetVert) >= targetOffset) {
                        return i;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Fills an image with one colour, with alpha 0 when alpha is set, copying it in vertical
     * strips as wide as the buffer can hold at full image height.
     */
    private static void fillImage(Image2D image, byte[] buffer, boolean alpha, int color) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int bpp = alpha ? 4 : 3;
        // Strip width in pixels. Example: 12,000 bytes with height 130 and RGB give 12000 / 390 =
        // 30.
        int numRows = buffer.length / (imgHeight * bpp);
        
        byte r = (byte)((color >> 16) & 255);
        byte g = (byte)((color >> 8) & 255);
        byte b = (byte)(color & 255);
        
        for (int i = 0; i < numRows * imgHeight * bpp; i += bpp) {
            buffer[i] = r;
            buffer[i + 1] = g;
            buffer[i + 2] = b;
            if (alpha) {
                buffer[i + 3] = 0;
            }
        }
        
        // Example: a 240-pixel image with 30-pixel strips takes 8 set calls; the last strip is
        // trimmed when the width is not a multiple.
        for (int x = 0; x < imgWidth; x += numRows) {
            image.set(x, 0, x + numRows > imgWidth ? imgWidth - x : numRows, imgHeight, buffer);
        }
    }

    public static void initBackgroundImages() {
        // 100 is the M3G RGBA format.
        backgroundImageA = new Image2D(Image2D.RGB, 240, 130);
        Appearance appearanceA = new Appearance();
        CompositingMode compModeA = new CompositingMode();
        // 68 is M3G REPLACE. The near layer is alpha-blended over the far one.
        // Depth test and write are off so the backdrop never hides or clips the 3D scene.
        compModeA.setBlending(68);
        compModeA.setDepthTestEnable(false);
        compModeA.setDepthWriteEnable(false);
        appearanceA.setCompositingMode(compModeA);
        // false makes the Sprite3D unscaled, so it is drawn at its crop size in pixels.
        backgroundSpriteA = new Sprite3D(false, backgroundImageA, appearanceA);
        
        backgroundImageB = new Image2D(100, 240, 130);
        Appearance appearanceB = new Appearance();
        CompositingMode compModeB = new CompositingMode();
        compModeB.setBlending(CompositingMode.ALPHA);
        compModeB.setDepthTestEnable(false);
        compModeB.setDepthWriteEnable(false);
        appearanceB.setCompositingMode(compModeB);
        backgroundSpriteB = new Sprite3D(false, backgroundImageB, appearanceB);
        
        // A 4-pixel-wide column as tall as the view, tiled by the Background.
        skyImage = new Image2D(Image2D.RGB, 4, Display2.viewHeight);
        backgroundTransform = new Transform();
    }

    /**
     * Loads the two backdrop layers from /res/bg_<name>.tex and stores the bank's sky and ground
     * colours.
     */
    static void loadBackgroundImages(int bgA, int bgB) {
        skyColor = Display2.skyColors[Display2.activeBank];
        groundColor = Display2.groundColors[Display2.activeBank];
        backgroundTexA = null;
        backgroundTexA = new Sprite2();
        Display2.loadFileBuffer("/res/bg_" + BG_NAMES[bgA] + ".tex");
        backgroundTexA.load(Display2.dataBuffer2, 0);
        bgWidthA = backgroundTexA.getFrameWidth(0);
        bgHeightA = backgroundTexA.getFrameHeight(0);
        
        backgroundTexB = null;
        backgroundTexB = new Sprite2();
        Display2.loadFileBuffer("/res/bg_" + BG_NAMES[bgB] + ".tex");
        backgroundTexB.load(Display2.dataBuffer2, 0);
        bgWidthB = backgroundTexB.getFrameWidth(0);
        bgHeightB = backgroundTexB.getFrameHeight(0);
        
        // When Config.networkEnabled is false both layers are built for paintFrame; otherwise they
        // are copied into the M3G images drawn by the debug path of renderBackground.
        if (!Config.networkEnabled) {
            backgroundTexA.setRegion(0, 0, -1, -1);
            backgroundTexA.build();
            backgroundTexB.setRegion(0, 0, -1, -1);
            backgroundTexB.build();
        } else {
            // dataBuffer2 is reused as pixel scratch here, after both layers have been loaded from it.
            byte[] buffer = Display2.dataBuffer2;
            fillImage(backgroundImageA, buffer, false, skyColor);
            
            int i;
            for (i = 0; i < backgroundTexA.getFrameCount(0); ++i) {
                // Each module is decoded into buffer and copied bottom-aligned into the 130-row
                // image. Example: a 90-pixel-high layer starts 40 rows down.
                int idx = (backgroundTexA.rowStarts[0] + i) << 2;
                int packed = backgroundTexA.rowData[idx] & 255;
                backgroundTexA.decodeRow(buffer, packed, false, false);
                backgroundImageA.set(backgroundTexA.getModuleX(0, i), backgroundTexA.getModuleY(0, i) + (130 - bgHeightA), backgroundTexA.widthAt(0, i), backgroundTexA.heightAt(0, i), buffer);
            }
            
            // Layer B starts fully transparent, so only its decoded modules cover layer A.
            fillImage(backgroundImageB, buffer, true, 0);
            for (i = 0; i < backgroundTexB.getFrameCount(0); ++i) {
                int idx = (backgroundTexB.rowStarts[0] + i) << 2;
                int packed = backgroundTexB.rowData[idx] & 255;
                backgroundTexB.decodeRow(buffer, packed, true, false);
                backgroundImageB.set(backgroundTexB.getModuleX(0, i), backgroundTexB.getModuleY(0, i) + (130 - bgHeightB), backgroundTexB.widthAt(0, i), backgroundTexB.heightAt(0, i), buffer);
            }
            
            fillImage(skyImage, buffer, false, skyColor);
            Display2.background.setImage(skyImage);
            // 33 and 32 are the M3G Background REPEAT and BORDER modes, so the sky column repeats
            // across the screen but not down it.
            Display2.background.setImageMode(33, 32);
        }
    }

    /**
     * Draws sky fill, far layer A, near layer B and ground fill, scrolled by heading and shifted
     * by tilt; debug selects the 3D sprites and skips both fills.
     */
    static void renderBackground(Graphics graphics, Graphics3D g3d, int angle, int tilt, boolean debug) {
        // Layer B's bottom sits on the horizon, and layer A's top is five quarters of B's height
        // above it. Example: with bgHeightB 80, the tops are horizon-100 and horizon-80 before
        // tilt.
        int offsetAY = horizon - (5 * bgHeightB >> 2);
        int offsetBY = horizon - bgHeightB;
        // Tilt shifts each layer by tilt*scale/3500 pixels.
        offsetAY += tilt * scaleA / 3500;
        offsetBY += tilt * scaleB / 3500;
        int breakY = offsetAY + bgHeightA;
        
        if (!debug) {
            graphics.setColor(skyColor);
            // Sky fills from the top of the screen to the bottom of layer A.
            graphics.fillRect(0, 0, Display2.screenWidth, breakY);
        } else {
            int viewOffset = Display2.viewTop + (Display2.viewHeight >> 1) - offsetAY;
            MathUtil.applyCamera(Display2.focalLength, Display2.planeWidth, Display2.planeHeight, Display2.projWidth, Display2.projHeight, Display2.viewDirX, Display2.viewDirY, Display2.viewDirZ, Display2.upDirX, Display2.upDirY, Display2.upDirZ, Display2.sideDirX, Display2.sideDirY, Display2.sideDirZ, Display2.cameraPosX, Display2.cameraPosY, Display2.cameraPosZ, 0, viewOffset - 10);
            backgroundTransform.setIdentity();
            backgroundTransform.postTranslate(MathUtil.outX / Config.globalScale, MathUtil.outY / Config.globalScale, MathUtil.outZ / Config.globalScale);
        }
        
        // heading reduced to 0..4095 and converted to degrees
        int degrees = (int)(((-angle + 1048576) & 0xfff) / 11.37f);
        // Layer A scrolls one image width per full turn and layer B three widths. Example: angle
        // 1024 gives 3072/11.37 = 270 degrees; a 240-pixel layer A then offsets 180, minus 120 for
        // a 240-pixel screen, giving 60, so copies are painted at x 180 and -60.
        int offsetA = degrees * bgWidthA * 1 / 360;
        offsetA %= bgWidthA;
        offsetA -= Display2.screenWidth >> 1;
        
        if (!debug) {
            // A nonzero offset paints two copies one layer width apart, so the wrap seam is always
            // covered.
            if (offsetA < 0) {
                backgroundTexA.paintFrame(graphics, 0, -offsetA, offsetAY, 0);
                backgroundTexA.paintFrame(graphics, 0, -offsetA - bgWidthA, offsetAY, 0);
            } else if (offsetA > 0) {
                backgroundTexA.paintFrame(graphics, 0, -offsetA + bgWidthA, offsetAY, 0);
                backgroundTexA.paintFrame(graphics, 0, -offsetA, offsetAY, 0);
            } else {
                backgroundTexA.paintFrame(graphics, 0, 0, offsetAY, 0);
            }
        } else {
            int viewOffset = Display2.viewTop + (Display2.viewHeight >> 1) - offsetAY;
            viewOffset -= bgHeightA >> 1;
            MathUtil.applyCamera(Display2.focalLength, Display2.planeWidth, Display2.planeHeight, Display2.projWidth, Display2.projHeight, Display2.viewDirX, Display2.viewDirY, Display2.viewDirZ, Display2.upDirX, Display2.upDirY, Display2.upDirZ, Display2.sideDirX, Display2.sideDirY, Display2.sideDirZ, Display2.cameraPosX, Display2.cameraPosY, Display2.cameraPosZ, 0, viewOffset);
            backgroundTransform.setIdentity();
            backgroundTransform.postTranslate(MathUtil.outX / Config.globalScale, MathUtil.outY / Config.globalScale, MathUtil.outZ / Config.globalScale);
            
            // Both crops start centred on the screen, (width - screenWidth)/2, and are then moved
            // by the scroll offset; the second copy is drawn only when its crop differs.
            int cropA = -(bgWidthA - Display2.screenWidth >> 1);
            int cropA2 = -(bgWidthA - Display2.screenWidth >> 1);
            
            if (offsetA < 0) {
                cropA -= -offsetA;
                cropA2 -= -offsetA - bgWidthA;
            } else if (offsetA > 0) {
                cropA += offsetA;
                cropA2 += offsetA - bgWidthA;
            }
            
            backgroundSpriteA.setCrop(cropA, 0, bgWidthA, bgHeightA);
            g3d.render(backgroundSpriteA, backgroundTransform);
            
            if (cropA2 != cropA) {
                backgroundSpriteA.setCrop(cropA2, 0, bgWidthA, bgHeightA);
                g3d.render(backgroundSpriteA, backgroundTransform);
            }
        }
        
        int offsetB = degrees * bgWidthB * 3 / 360;
        offsetB %= bgWidthB;
        offsetB -= Display2.screenWidth >> 1;
        
        if (!debug) {
            if (offsetB < 0) {
                backgroundTexB.paintFrame(graphics, 0, -offsetB, offsetBY, 0);
                backgroundTexB.paintFrame(graphics, 0, -offsetB - bgWidthB, offsetBY, 0);
            } else if (offsetB > 0) {
                backgroundTexB.paintFrame(graphics, 0, -offsetB + bgWidthB, offsetBY, 0);
                backgroundTexB.paintFrame(graphics, 0, -offsetB, offsetBY, 0);
            } else {
                backgroundTexB.paintFrame(graphics, 0, 0, offsetBY, 0);
            }
        } else {
            int viewOffset = Display2.viewTop + (Display2.viewHeight >> 1) - offsetBY;
            viewOffset -= bgHeightB >> 1;
            MathUtil.applyCamera(Display2.focalLength, Display2.planeWidth, Display2.planeHeight, Display2.projWidth, Display2.projHeight, Display2.viewDirX, Display2.viewDirY, Display2.viewDirZ, Display2.upDirX, Display2.upDirY, Display2.upDirZ, Display2.sideDirX, Display2.sideDirY, Display2.sideDirZ, Display2.cameraPosX, Display2.cameraPosY, Display2.cameraPosZ, 0, viewOffset);
            backgroundTransform.setIdentity();
            backgroundTransform.postTranslate(MathUtil.outX / Config.globalScale, MathUtil.outY / Config.globalScale, MathUtil.outZ / Config.globalScale);
            
            int cropB = -(bgWidthB - Display2.screenWidth >> 1);
            int cropB2 = -(bgWidthB - Display2.screenWidth >> 1);
            
            if (offsetB < 0) {
                cropB -= -offsetB;
                cropB2 -= -offsetB - bgWidthB;
            } else if (offsetB > 0) {
                cropB += offsetB;
                cropB2 += offsetB - bgWidthB;
            }
            
            backgroundSpriteB.setCrop(cropB, 0, bgWidthB, bgHeightB);
            g3d.render(backgroundSpriteB, backgroundTransform);
            
            if (cropB2 != cropB) {
                backgroundSpriteB.setCrop(cropB2, 0, bgWidthB, bgHeightB);
                g3d.render(backgroundSpriteB, backgroundTransform);
            }
        }
        
        // Ground fills from the bottom of layer B to the bottom of the view.
        int groundTop = offsetBY + bgHeightB;
        
        if (!debug) {
            graphics.setColor(groundColor);
            graphics.fillRect(0, groundTop, Display2.screenWidth, Display2.viewHeight - groundTop);
        }
    }

    /**
     * Releases everything the loaders built and then calls unloadSections. The loops use
     * objectCount, trackSegmentCount and sectionCount from the last load, so a track must have
     * been loaded first.
     */
    static void unloadTrack() {
        if (rightMarkers != null) {
            rightMarkers.release();
            rightMarkers = null;
        }
        
        if (leftMarkers != null) {
            leftMarkers.release();
            leftMarkers = null;
        }
        
        int i;
        for (i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
                // Each object's onStart runs before the object is dropped.
                objects[i].onStart();
                objects[i] = null;
            }
        }
        
        if (objects != null) {
            for (i = 0; i < objects.length; ++i) {
                objects[i] = null;
            }
            
            objects = null;
        }
        
        objectTypes = null;
        objectLinkCounts = null;
        objectLinkIds = null;
        objectLinkRanges = null;
        drawRanges = null;
        visibleSprites = null;
        segmentEnabled = null;
        
        if (segmentIndexBuffers != null) {
            for (i = 0; i < segmentIndexBuffers.length; ++i) {
                segmentIndexBuffers[i] = null;
            }
            
            segmentIndexBuffers = null;
        }
        
        if (segmentVertexBuffers != null) {
            for (i = 0; i < segmentVertexBuffers.length; ++i) {
                segmentVertexBuffers[i] = null;
            }
            
            segmentVertexBuffers = null;
        }
        
        segmentLengths = null;
        segmentSizes = null;
        
        if (segmentTransforms != null) {
            for (i = 0; i < segmentTransforms.length; ++i) {
                segmentTransforms[i] = null;
            }
            
            segmentTransforms = null;
        }
        
        for (i = 0; i < trackSegmentCount; ++i) {
            segments[i].release();
            segments[i] = null;
        }
        
        // TrackSegment's shared fields are cleared once all junctions are released.
        TrackSegment.sharedA = null;
        TrackSegment.sharedB = null;
        segments = null;
        neighbours = null;
        
        if (trackAppearance != null) {
            trackAppearance.setCompositingMode(null);
            trackAppearance.setPolygonMode(null);
            trackAppearance.setMaterial(null);
            trackAppearance.setTexture(0, null);
            trackAppearance = null;
        }
        
        trackAppearance = null;
        objectModes = null;
        
        if (flareTexture != null) {
            flareTexture.release();
            flareTexture = null;
        }
        
        if (flareAppearance != null) {
            flareAppearance.setCompositingMode(null);
            flareAppearance.setPolygonMode(null);
            flareAppearance.setMaterial(null);
            flareAppearance.setTexture(0, null);
            flareAppearance = null;
        }
        
        flareAppearance = null;
        
        if (trackTexture != null) {
            trackTexture.release();
            trackTexture = null;
        }
        
        for (i = 0; i < sectionCount; ++i) {
            segmentAngles[i] = null;
        }
        
        if (segmentVerts != null) {
            for (i = 0; i < segmentVerts.length; ++i) {
                segmentVerts[i] = null;
            }
            
            segmentVerts = null;
        }
        
        if (segmentCoords != null) {
            for (i = 0; i < segmentCoords.length; ++i) {
                segmentCoords[i] = null;
            }
            
            segmentCoords = null;
        }
        
        if (segmentStarts != null) {
            for (i = 0; i < segmentStarts.length; ++i) {
                segmentStarts[i] = null;
            }
            
            segmentStarts = null;
        }
        
        segmentCounts = null;
        sectionVisible = null;
        neighbourIdx = null;
        
        if (backgroundTexA != null) {
            backgroundTexA.release();
            backgroundTexA = null;
        }
        
        if (backgroundTexB != null) {
            backgroundTexB.release();
            backgroundTexB = null;
        }
        
        unloadSections();
        Display2.collectGarbage(false);
    }

    /**
     * Drops the group and item tables read by loadSections.
     */
    private static void unloadSections() {
        groupKind = null;
        groupSide = null;
        groupMode = null;
        groupNode = null;
        groupPos = null;
        groupEdge = null;
        groupPosB = null;
        subCount = null;
        blockCount = null;
        tailCount = null;
        
        int i;
        if (subIds != null) {
            for (i = 0; i < subIds.length; ++i) {
                subIds[i] = null;
            }
            
            subIds = null;
        }
        
        if (subPos != null) {
            for (i = 0; i < subPos.length; ++i) {
                subPos[i] = null;
            }
            
            subPos = null;
        }
        
        if (tailIds != null) {
            for (i = 0; i < tailIds.length; ++i) {
                tailIds[i] = null;
            }
            
            tailIds = null;
        }
        
        if (blockIds != null) {
            for (i = 0; i < blockIds.length; ++i) {
                blockIds[i] = null;
            }
            
            blockIds = null;
        }
        
        if (blockPos != null) {
            for (i = 0; i < blockPos.length; ++i) {
                blockPos[i] = null;
            }
            
            blockPos = null;
        }
        
        if (blockFlags != null) {
            for (i = 0; i < blockFlags.length; ++i) {
                blockFlags[i] = null;
            }
            
            blockFlags = null;
        }
        
        groupEndA = null;
        groupEndB = null;
        extraCount = null;
        
        if (extraIds != null) {
            for (i = 0; i < extraIds.length; ++i) {
                extraIds[i] = null;
            }
            
            extraIds = null;
        }
        
        if (extraPos != null) {
            for (i = 0; i < extraPos.length; ++i) {
                extraPos[i] = null;
            }
            
            extraPos = null;
        }
        
        if (extraFlagA != null) {
            for (i = 0; i < extraFlagA.length; ++i) {
                extraFlagA[i] = null;
            }
            
            extraFlagA = null;
        }
        
        if (extraFlagB != null) {
            for (i = 0; i < extraFlagB.length; ++i) {
                extraFlagB[i] = null;
            }
            
            extraFlagB = null;
        }
        
        itemTypes = null;
        itemOffsetA = null;
        itemOffsetB = null;
    }

    /**
     * Chooses the rows to draw around the car and records them in drawRanges and sectionVisible.
     * Normally the car faces increasing rows: up to 10 rows ahead are drawn, with up to 2 behind,
     * or 10 in phases 3 and 20. Rows the section end cuts short are halved and given to each
     * section beyond that junction.
     */
    static void buildVisibleSegments() {
        int loopLimit = Display2.phase != 3 && Display2.phase != 20 ? 2 : 10;
        int maxDepth = 0;
        Display2.player.fresh();
        // A mirrored player swaps which direction counts as ahead and which as behind.
        boolean isReverse = Display2.player.mirrored;
        
        drawCount = 0;
        visibleCount = 0;
        
        for (int i = 0; i < sectionCount; ++i) {
            sectionVisible[i] = false;
        }
        
        int val;
        int i;
        // On a junction, every linked section is drawn for 5 rows inward from the end that touches
        // it.
        if (activeBody != -1) {
            val = countLinks(activeBody, -1);
            
            for (i = 0; i < val; ++i) {
                int startPos;
                boolean flag;
                // Slot 1 means the section meets the junction at its last row, so drawing starts
                // there and steps down.
                if (routeBuffer[i][1] == 1) {
                    startPos = segmentSizes[routeBuffer[i][0]] - 1;
                    flag = false;
                } else {
                    startPos = 0;
                    flag = true;
                }
                
                drawRanges[drawCount][0] = routeBuffer[i][0];
                sectionVisible[routeBuffer[i][0]] = true;
                stepRange(routeBuffer[i][0], startPos, 5, flag);
            }
        } else {
            val = segIndex;
            i = isReverse ? position + 1 : position - 1;
            
            if (loopLimit > 0) {
                short delta = (short)(isReverse ? 1 : 0);
                drawRanges[drawCount][0] = (short)val;
                sectionVisible[val] = true;
                
                // Example: position 3, not mirrored, with a limit of 2 covers rows 2 down to 0, so
                // 0 rows remain and nothing spills past the row-0 junction.
                int remainingDepth = loopLimit - stepRange(val, i, loopLimit, isReverse);
                int halfDepth = remainingDepth >> 1;
                
                if (halfDepth > 0 && neighbours[val][delta] != -1) {
                    int count = countLinks(neighbours[val][delta], val);
                    
                    for (int j = 0; j < count; ++j) {
                        int startPos;
                        boolean flag;
                        if (routeBuffer[j][1] == 1) {
                            startPos = segmentSizes[routeBuffer[j][0]] - 1;
                            flag = false;
                        } else {
                            startPos = 0;
                            flag = true;
                        }
                        
                        drawRanges[drawCount][0] = routeBuffer[j][0];
                        sectionVisible[routeBuffer[j][0]] = true;
                        stepRange(routeBuffer[j][0], startPos, halfDepth, flag);
                    }
                }
            }
            
            i = segIndex;
            val = position;
            short neighborDirection = (short)(isReverse ? 0 : 1);
            drawRanges[drawCount][0] = (short)i;
            sectionVisible[i] = true;
            
            // Example: 100 rows at position 95 reach only row 99, 4 rows, so 6 remain and each
            // section beyond the last-row junction gets 3 rows.
            maxDepth = 10 - stepRange(i, val, 10, !isReverse);
            
            int secondHalf = maxDepth >> 1;
            if (secondHalf > 0 && neighbours[i][neighborDirection] != -1) {
                int links = countLinks(neighbours[i][neighborDirection], i);
                
                for (int j = 0; j < links; ++j) {
                    int startPos;
                    boolean flag;
                    if (routeBuffer[j][1] == 1) {
                        startPos = segmentSizes[routeBuffer[j][0]] - 1;
                        flag = false;
                    } else {
                        startPos = 0;
                        flag = true;
                    }
                    
                    drawRanges[drawCount][0] = routeBuffer[j][0];
                    sectionVisible[routeBuffer[j][0]] = true;
                    stepRange(routeBuffer[j][0], startPos, secondHalf, flag);
                }
            }
        }
    }

    /**
     * Lists objects with a link inside a drawn range whose path distance from the car lies in the
     * object's window, each object at most once, into visibleSprites.
     */
    static void collectObjects() {
        
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
                boolean valid = false;
                
                for (int j = 0; j < objectLinkCounts[i] && !valid; ++j) {
                    if (sectionVisible[objectLinkIds[2 * i + j]]) {
                        for (int k = 0; k < drawCount && !valid; ++k) {
                            // The link's row must lie inside a drawn range of the same section.
                            if (objectLinkIds[2 * i + j] == drawRanges[k][0] && objectLinkRanges[2 * i + j] >= drawRanges[k][1] && objectLinkRanges[2 * i + j] <= drawRanges[k][2]) {
                                int distance;
                                if (activeBody == -1) {
                                    distance = pathDistance(segIndex, position, drawRanges[k][0], objectLinkRanges[2 * i + j]);
                                } else {
                                    // On a junction, the distance is measured from whichever end
                                    // of the drawn section touches that junction.
                                    int vertex = neighbourSlot((short)activeBody, drawRanges[k][0]) == 0 ? 0 : segmentSizes[drawRanges[k][0]] - 1;
                                    distance = pathDistance(drawRanges[k][0], (short)vertex, drawRanges[k][0], objectLinkRanges[2 * i + j]);
                                }
                                
                                int count = objects[i].getCount();
                                // An object is kept when its getCount value ≤ distance < the
                                // smaller of getDelay and 15000 with vsync or 9000 without.
                                int delay = 2 * (Config.vsync ? 7500 : 4500) < objects[i].getDelay() ? 2 * (Config.vsync ? 7500 : 4500) : objects[i].getDelay();
                                
                                if (distance >= count && distance < delay) {
                                    visibleSprites[visibleCount++] = (short)i;
                                    valid = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills neighbourIdx for renderTrack: the current junction with an empty second slot, or the
     * two end junctions of the current section.
     */
    static void updateNeighbours() {
        if (activeBody != -1) {
            neighbourIdx[0] = (short)activeBody;
            
            for (int i = 1; i < 2; ++i) {
                neighbourIdx[1] = -1;
            }
        } else {
            for (int i = 0; i < 2; ++i) {
                neighbourIdx[i] = neighbours[segIndex][i];
            }
        }
    }

    /**
     * Extends the drawn range of a section from row pos by amount rows, down when reverse is
     * false, clamped to the section, and returns the rows covered. Callers write the section into
     * drawRanges[drawCount][0] first, and the entry only counts once drawCount is increased here.
     */
    private static short stepRange(int secIdx, int pos, int amount, boolean reverse) {
        if (pos < 0) {
            return 0;
        } else {
            int start = 9999;
            int end = -1;
            int entryIdx = drawCount;
            boolean isNewEntry = true;
            
            // An existing entry for the section is widened instead of adding a duplicate; 9999 and
            // -1 keep a new entry's bounds from affecting the min and max.
            for (int i = 0; i < drawCount; ++i) {
                if (drawRanges[i][0] == secIdx) {
                    start = drawRanges[i][1];
                    end = drawRanges[i][2];
                    entryIdx = i;
                    isNewEntry = false;
                    break;
                }
            }
            
            amount *= reverse ? 1 : -1;
            int newPos = pos + amount;
            
            if (newPos < 0) {
                newPos = 0;
            } else if (newPos > segmentSizes[secIdx] - 1) {
                newPos = segmentSizes[secIdx] - 1;
            }
            
            int tempPos = pos;
            if (newPos < pos) {
                tempPos = newPos;
                newPos = pos;
            }
            
            drawRanges[entryIdx][1] = (short)(start < tempPos ? start : tempPos);
            drawRanges[entryIdx][2] = (short)(end > newPos ? end : newPos);
            
            if (isNewEntry) {
                ++drawCount;
            }
            
            // Example: entry (5, 12) with pos 10, amount 5 and reverse true becomes (5, 15) and
            // returns 5.
            return (short)(newPos - tempPos < 0 ? -(newPos - tempPos) : newPos - tempPos);
        }
    }

    /**
     * Writes into routeBuffer each section linked to a junction except exclude, with the slot
     * where it meets the junction, and returns linkCount minus one, or linkCount when exclude is
     * -1.
     */
    private static int countLinks(int secIdx, int exclude) {
        short numLinks = segments[secIdx].linkCount;
        int count = numLinks - 1;
        
        if (exclude == -1) {
            ++count;
        }
        
        short[][] links = routeBuffer;
        int idx = 0;
        
        for (int i = 0; i < numLinks; ++i) {
            if (segments[secIdx].links[i] != exclude) {
                links[idx][0] = segments[secIdx].links[i];
                links[idx][1] = neighbourSlot((short)secIdx, links[idx][0]);
                ++idx;
            }
        }
        
        return count;
    }

    /**
     * Which end of section selected, 0 or 1, meets junction child, or -1 when neither does.
     */
    private static byte neighbourSlot(short child, short selected) {
        for (int i = 0; i < 2; ++i) {
            if (neighbours[selected][i] == child) {
                return (byte)i;
            }
        }
        
        return -1;
    }

    /**
     * Builds one wall per section edge as a strip of vertex pairs, each edge vertex and the same
     * point raised, sharing one texture pattern and one strip per section.
     */
    static void buildMeshBuffers() {
        objectBuffers = new VertexBuffer[sectionCount][2];
        objectStrips = new TriangleStripArray[sectionCount];
        
        for (int si = 0; si < sectionCount; ++si) {
            VertexArray positions = new VertexArray(5000, 3, 2);
            VertexArray texCoords = new VertexArray(5000, 3, 2);
            short hasExtra = (short)((segmentSizes[si] - 1) % 1 != 0 ? 1 : 0);
            // numQuads comes out equal to the section's row count, one pair of wall vertices per
            // row.
            int numQuads = (segmentSizes[si] - 1) / 1 + 1 + hasExtra;
            short[][] vertPairs = new short[2][numQuads * 3 * 2];
            byte[] texPairs = new byte[(numQuads - 1) * 4 * 2];
            
            for (int j = 0; j < numQuads - hasExtra; ++j) {
                vertPairs[0][j * 6 + 0] = (short)((segmentVerts[si][j * 6 * 1 + 0] - segmentVerts[si][0]) / 8);
                vertPairs[0][j * 6 + 1] = (short)((segmentVerts[si][j * 6 * 1 + 1] - segmentVerts[si][1]) / 8);
                vertPairs[0][j * 6 + 2] = (short)((segmentVerts[si][j * 6 * 1 + 2] - segmentVerts[si][2]) / 8);
                vertPairs[0][j * 6 + 3] = (short)((segmentVerts[si][j * 6 * 1 + 0] - segmentVerts[si][0]) / 8);
                vertPairs[0][j * 6 + 4] = (short)((segmentVerts[si][j * 6 * 1 + 1] - segmentVerts[si][1]) / 8);
                // The +20 is in the same /8 offsets as the road, so the wall rises 160 track units
                // before the global scale.
                vertPairs[0][j * 6 + 5] = (short)((segmentVerts[si][j * 6 * 1 + 2] - segmentVerts[si][2]) / 8 + 20);
                vertPairs[1][j * 6 + 0] = (short)((segmentVerts[si][j * 6 * 1 + 3] - segmentVerts[si][3]) / 8);
                vertPairs[1][j * 6 + 1] = (short)((segmentVerts[si][j * 6 * 1 + 4] - segmentVerts[si][4]) / 8);
                vertPairs[1][j * 6 + 2] = (short)((segmentVerts[si][j * 6 * 1 + 5] - segmentVerts[si][5]) / 8);
                vertPairs[1][j * 6 + 3] = (short)((segmentVerts[si][j * 6 * 1 + 3] - segmentVerts[si][3]) / 8);
                vertPairs[1][j * 6 + 4] = (short)((segmentVerts[si][j * 6 * 1 + 4] - segmentVerts[si][4]) / 8);
                vertPairs[1][j * 6 + 5] = (short)((segmentVerts[si][j * 6 * 1 + 5] - segmentVerts[si][5]) / 8 + 20);
            }
            
            if (hasExtra != 0) {
                int vertLen = 3 * segmentSizes[si] * 2;
                vertPairs[0][numQuads * 6 - 6] = (short)((segmentVerts[si][vertLen - 6] - segmentVerts[si][0]) / 8);
                vertPairs[0][numQuads * 6 - 5] = (short)((segmentVerts[si][vertLen - 5] - segmentVerts[si][1]) / 8);
                vertPairs[0][numQuads * 6 - 4] = (short)((segmentVerts[si][vertLen - 4] - segmentVerts[si][2]) / 8);
                vertPairs[0][numQuads * 6 - 3] = (short)((segmentVerts[si][vertLen - 6] - segmentVerts[si][0]) / 8);
                vertPairs[0][numQuads * 6 - 2] = (short)((segmentVerts[si][vertLen - 5] - segmentVerts[si][0]) / 8);
                vertPairs[0][numQuads * 6 - 1] = (short)((segmentVerts[si][vertLen - 4] - segmentVerts[si][0]) / 8 + 20);
                vertPairs[1][numQuads * 6 - 6] = (short)((segmentVerts[si][vertLen - 2] - segmentVerts[si][3]) / 8);
                vertPairs[1][numQuads * 6 - 5] = (short)((segmentVerts[si][vertLen - 1] - segmentVerts[si][4]) / 8);
                vertPairs[1][numQuads * 6 - 4] = (short)((segmentVerts[si][vertLen - 0] - segmentVerts[si][5]) / 8);
                vertPairs[1][numQuads * 6 - 3] = (short)((segmentVerts[si][vertLen - 2] - segmentVerts[si][3]) / 8);
                vertPairs[1][numQuads * 6 - 2] = (short)((segmentVerts[si][vertLen - 1] - segmentVerts[si][3]) / 8);
                vertPairs[1][numQuads * 6 - 1] = (short)((segmentVerts[si][vertLen - 0] - segmentVerts[si][3]) / 8 + 20);
            }
            
            positions.set(0, numQuads * 2, vertPairs[0]);
            // The array named texCoords holds the edge-1 wall positions.
            texCoords.set(0, numQuads * 2, vertPairs[1]);
            
            VertexArray texArray = new VertexArray(5000, 2, 1);
            // Every four vertices repeat (0,0), (0,1), (1,0), (1,1), so u alternates 0 and 1 from
            // row to row, mirroring the texture once per row, while v runs 0 at the foot and 1 at
            // the top.
            for (int j = 0; j < numQuads - 1; ++j) {
                texPairs[j * 8 + 0] = 0;
                texPairs[j * 8 + 1] = 0;
                texPairs[j * 8 + 2] = 0;
                texPairs[j * 8 + 3] = 1;
                texPairs[j * 8 + 4] = 1;
                texPairs[j * 8 + 5] = 0;
                texPairs[j * 8 + 6] = 1;
                texPairs[j * 8 + 7] = 1;
            }
            
            texArray.set(0, texPairs.length / 2, texPairs);
            objectTransform = new Transform();
            objectBuffers[si][0] = new VertexBuffer();
            objectBuffers[si][0].setPositions(positions, 8.0f / Config.globalScale, null);
            objectBuffers[si][0].setTexCoords(0, texArray, 1.0f, null);
            objectBuffers[si][1] = new VertexBuffer();
            objectBuffers[si][1].setPositions(texCoords, 8.0f / Config.globalScale, null);
            objectBuffers[si][1].setTexCoords(0, texArray, 1.0f, null);
            
            int[] indices = new int[1];
            indices[0] = numQuads * 2;
            // One strip through all numQuads*2 wall vertices, shared by both edge buffers of the
            // section.
            objectStrips[si] = new TriangleStripArray(0, indices);
        }
    }

    /**
     * Sets up the wall appearance: its texture and one polygon mode per edge, because the two
     * walls face opposite ways.
     */
    static void initTrackAppearance(int texIndex) {
        flareTexture = new TextureHolder();
        flareAppearance = new Appearance();
        objectModes = new PolygonMode[2];
        for (int i = 0; i < 2; ++i) {
            objectModes[i] = new PolygonMode();
            // 161 is M3G CULL_FRONT and 160 CULL_BACK. objectModes[0] is used for edge 0 and
            // objectModes[1] for edge 1.
            if (Config.flipCulling) {
                if (i == 0) {
                    objectModes[i].setCulling(161);
                } else {
                    objectModes[i].setCulling(160);
                }
            } else {
                objectModes[i].setCulling(PolygonMode.CULL_NONE);
            }
            
            objectModes[i].setPerspectiveCorrectionEnable(true);
        }
        
        flareTexture = TextureHolder.create(1, texIndex, false, false, 241, 241, false, false);
        flareAppearance.setTexture(0, flareTexture.texture);
    }

    /**
     * Sets routeNode for the map route of the current group: node itself when the player stands
     * on a route junction, -1 when the player's section touches the route, else the route
     * junction nearest to the player's row.
     */
    static void computeRoute(int node, int section, int row) {
        int piece = Display2.currentPiece;
        routeNode = -1;
        int x, y;
        if (node != -1) {
            for (int i = 0; i < tailCount[piece]; ++i) {
                if (tailIds[piece][i] == node) {
                    routeNode = node;
                    return;
                }
            }
            x = segments[node].posX;
            y = segments[node].posY;
        } else {
            for (int i = 0; i < tailCount[piece]; ++i) {
                if (tailIds[piece][i] == neighbours[section][0] || tailIds[piece][i] == neighbours[section][1]) {
                    return;
                }
            }
            x = midX(section, row);
            y = midY(section, row);
        }
        // Squared distances are compared in long, so no square root is needed and large
        // coordinates do not overflow.
        long best = Long.MAX_VALUE;
        for (int i = 0; i < tailCount[piece]; ++i) {
            long dx = segments[tailIds[piece][i]].posX - x;
            long dy = segments[tailIds[piece][i]].posY - y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                routeNode = tailIds[piece][i];
            }
        }
    }

    /**
     * Returns the section, among junction secA's links, whose two ends are junctions secA and secB
     * in either order, or -1.
     */
    static int findLink(int secA, int secB) {
        for (int i = 0; i < segments[secA].linkCount; ++i) {
            if (neighbours[segments[secA].links[i]][0] == secA && neighbours[segments[secA].links[i]][1] == secB) {
                return segments[secA].links[i];
            }
            
            if (neighbours[segments[secA].links[i]][0] == secB && neighbours[segments[secA].links[i]][1] == secA) {
                return segments[secA].links[i];
            }
        }
        
        return -1;
    }

    /**
     * Reads one bank's table into Display2: a 32-bit item offset, a count byte stored minus one,
     * 21 bytes per cell, then three 32-bit values. Example: 2 cells take 5 + 42 + 12 = 59 bytes.
     * segmentOffsets, segmentPivots and segmentSpans must be non-null and longer than segIdx.
     */
    static void readSegmentData(byte[] data, int segIdx) {
        int pos = 0;
        int[] segLengths = Display2.itemOffsets;
        
        segLengths[segIdx] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        
        byte[] segCounts = Display2.levelBytes;
        segCounts[segIdx] = (byte)((data[pos++] & 255) + 1);
        
        Display2.cellKinds[segIdx] = new byte[Display2.levelBytes[segIdx]];
        Display2.gridValues[segIdx] = new int[Display2.levelBytes[segIdx]];
        Display2.pointYs[segIdx] = new int[Display2.levelBytes[segIdx]];
        Display2.eventRewards[segIdx] = new short[Display2.levelBytes[segIdx]];
        Display2.rewardSteps[segIdx] = new short[Display2.levelBytes[segIdx]];
        Display2.mapRows[segIdx] = new int[Display2.levelBytes[segIdx]];
        Display2.bonusTable[segIdx] = new int[Display2.levelBytes[segIdx]];
        
        for (int i = 0; i < Display2.levelBytes[segIdx]; ++i) {
            Display2.cellKinds[segIdx][i] = (byte)(data[pos++] & 255);
            Display2.gridValues[segIdx][i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            Display2.pointYs[segIdx][i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            Display2.eventRewards[segIdx][i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            Display2.rewardSteps[segIdx][i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            Display2.mapRows[segIdx][i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            Display2.bonusTable[segIdx][i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        }
        
        segmentOffsets[segIdx] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        segmentPivots[segIdx] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        segmentSpans[segIdx] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos] & 255) << 24);
    }

    /**
     * Compares the squared ground-plane distance from the camera to (x, y) with size, which is
     * itself squared; z is not used.
     */
    static boolean isWithinRange(long size, int x, int y) {
        long dxx = Display2.cameraPosX - x;
        long dzz = Display2.cameraPosY - y;
        return (dxx * dxx) + (dzz * dzz) < size;
    }

    static {
        // trackPolygonMode is created once here and reused by every initAppearance call.
        trackPolygonMode = new PolygonMode();
        readPos = 0;
        groupCount = 0;
        scratch = null;
        pickedItem = -1;
        pickTimer = 0;
        // Six group sizes; itemFlags gets one entry per size.
        itemGroupSizes = new int[]{3, 5, 7, 8, 7, 6};
        itemFlags = new byte[Track.itemGroupSizes.length];
        segmentRange = new short[4];
        unusedCounter = 0;
        drawCount = 0;
        routeBuffer = new short[5][2];
    }
}
