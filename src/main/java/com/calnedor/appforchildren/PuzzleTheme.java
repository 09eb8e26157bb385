/*
 * Supplies per-puzzle layout, artwork and sound data through an abstract base whose factory maps
 * each PieceType constant to one of eight private nested subclasses. Each subclass returns
 * parallel arrays indexed by piece number: four Point arrays of coordinate pairs, three
 * drawable-id arrays, one raw-sound-id array and a jagged int array whose rows list piece indices.
 * Within a subclass every array has the same length: nine, eight, eight, ten, eleven, ten, eight
 * and eleven entries, in declaration order. Index i in one array therefore describes the same
 * piece as index i in the others. Nothing is cached: every getter builds a fresh array on each
 * call, and the factory builds a fresh theme object each time.
 */
package com.calnedor.appforchildren;

import android.graphics.Point;

/**
 * Abstract base with nine abstract data getters that each subclass must override. Every subclass
 * is private and nested, so outside code gets a theme only from forPuzzleType and sees only the
 * members declared here.
 */
public abstract class PuzzleTheme {

    /**
     * Returns one Point per piece in piece-index order. In the shown subclasses these values
     * spread across a wide area, for example x from 45 to 961 and y from 36 to 414 in TruckTheme.
     */
    abstract Point[] getScatterPositions();
    /**
     * Returns one Point per piece. Across all eight subclasses every x lies between 936 and 1004,
     * while y ranges from -4 to 91, a far narrower band than the scatter positions.
     */
    abstract Point[] getSlotPositions();
    /**
     * Returns one Point per piece. Across the subclasses x runs from 65 to 203 and y from 31 to
     * 208, and x 190 is by far the most common value.
     */
    abstract Point[] getTargetPositions();
    /**
     * Returns one Point per piece as a width and height pair. Widths in the subclasses range from
     * 58, for IceCreamTruckTheme piece 6, to 1136, for BoatTheme piece 7.
     */
    abstract Point[] getPieceSizes();
    /**
     * Returns one drawable id per piece. In every subclass the resource names follow a theme
     * prefix, then the piece number, then a _0 suffix.
     */
    abstract int[] getBaseImages();
    /**
     * Same indexing as getBaseImages, using the _1 variant of each drawable name.
     */
    abstract int[] getLargeImages();
    /**
     * Same indexing as getBaseImages, using the _s variant of each drawable name.
     */
    abstract int[] getSmallImages();
    /**
     * Declared public, unlike the other abstract getters. It returns a jagged array with one row
     * per piece index, and each row lists piece indices and may be empty. In the shown subclasses
     * row 0 always begins with 0, and every listed index is below the array length.
     */
    abstract public int[][] getLinkedPieces();
    /**
     * Returns one raw resource id per piece in index order. The same id may appear at several
     * indices within one theme.
     */
    abstract int[] getSoundEffects();

    /**
     * Concrete and overridden by no subclass, so every theme returns the same drawable.
     */
    public int getBackButtonImage() {
        return R.drawable.back_button_3;
    }

    /**
     * Creates a new theme object on each call. PUZZLE_1 through PUZZLE_8 each map to a distinct
     * subclass. Any other PieceType constant falls to the default branch, which also yields a
     * PoliceCarTheme.
     */
    public static PuzzleTheme forPuzzleType(PieceType pieceType) {
        // A switch on an enum dereferences its argument, so a null pieceType throws
        // NullPointerException here rather than reaching the default branch.
        switch (pieceType) {
            case PUZZLE_1:
                return new PoliceCarTheme();
            case PUZZLE_2:
                return new BoatTheme();
            case PUZZLE_3:
                return new TrainTheme();
            case PUZZLE_4:
                return new CarTheme();
            case PUZZLE_5:
                return new AirplaneTheme();
            case PUZZLE_6:
                return new FireTruckTheme();
            case PUZZLE_7:
                return new IceCreamTruckTheme();
            case PUZZLE_8:
                return new TruckTheme();
            // Reached only by PieceType constants not listed above. It returns the same subclass
            // as PUZZLE_1, so a caller cannot tell an unmapped constant from PUZZLE_1 by the
            // result.
            default:
                return new PoliceCarTheme();
        }
    }

    /**
     * Nine-piece theme selected by PUZZLE_8. Every getter below returns nine entries, so piece
     * indices run 0 to 8.
     */
    private static class TruckTheme extends PuzzleTheme {
        /**
         * Builds a new array on each call, so a caller may change these Points without affecting
         * later calls. Piece 1 sits farthest right, at x 961.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(284, 36), //0
                    new Point(961, 356), //1
                    new Point(247, 377), //2
                    new Point(678, 389), //3
                    new Point(45, 51), //4
                    new Point(246, 193), //5
                    new Point(885, 414), //6
                    new Point(474, 237), //7
                    new Point(321, 389) //8
            };
        }
        /**
         * Pieces 3 and 8 share a size of 155 by 155. They also share target (175,175) and slot
         * (950,20) below, so their layout data is identical and only their images and sounds
         * differ.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(254, 125), //0
                    new Point(147, 175), //1
                    new Point(568, 110), //2
                    new Point(155, 155), //3
                    new Point(265, 121), //4
                    new Point(240, 265), //5
                    new Point(120, 128), //6
                    new Point(399, 171), //7
                    new Point(155, 155) //8
            };
        }
        /**
         * Four pieces (0, 2, 4 and 7) share x 190 and differ only in y, from 42 for piece 2 to 110
         * for piece 0.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(190, 110), //0
                    new Point(167, 195), //1
                    new Point(190, 42), //2
                    new Point(175, 175), //3
                    new Point(190, 99), //4
                    new Point(184, 202), //5
                    new Point(140, 148), //6
                    new Point(190, 87), //7
                    new Point(175, 175) //8
            };
        }
        /**
         * Slot x stays between 942 and 967. Pieces 0, 2, 4 and 7 again share x 942, matching their
         * shared target x.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(942, 52), //0
                    new Point(954, 10), //1
                    new Point(942, 86), //2
                    new Point(950, 20), //3
                    new Point(942, 58), //4
                    new Point(945, 6), //5
                    new Point(967, 33), //6
                    new Point(942, 64), //7
                    new Point(950, 20) //8
            };
        }
        /**
         * Index i must match index i of the other arrays. Reordering this array alone would pair
         * images with other pieces' positions, sizes and sounds.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.truck0_0, //0
                    R.drawable.truck1_0, //1
                    R.drawable.truck2_0, //2
                    R.drawable.truck3_0, //3
                    R.drawable.truck4_0, //4
                    R.drawable.truck5_0, //5
                    R.drawable.truck6_0, //6
                    R.drawable.truck7_0, //7
                    R.drawable.truck8_0  //8
            };
        }
        /**
         * One _1 drawable per piece, kept in the same order as getBaseImages.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.truck0_1, //0
                    R.drawable.truck1_1, //1
                    R.drawable.truck2_1, //2
                    R.drawable.truck3_1, //3
                    R.drawable.truck4_1, //4
                    R.drawable.truck5_1, //5
                    R.drawable.truck6_1, //6
                    R.drawable.truck7_1, //7
                    R.drawable.truck8_1  //8
            };
        }
        /**
         * One _s drawable per piece, kept in the same order as getBaseImages.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.truck0_s, //0
                    R.drawable.truck1_s, //1
                    R.drawable.truck2_s, //2
                    R.drawable.truck3_s, //3
                    R.drawable.truck4_s, //4
                    R.drawable.truck5_s, //5
                    R.drawable.truck6_s, //6
                    R.drawable.truck7_s, //7
                    R.drawable.truck8_s  //8
            };
        }
        /**
         * Nine rows, with the last row (row 8) carrying no index comment. Across all rows each
         * index from 0 to 8 appears exactly once. For example, row 3 lists 3, 5 and 6, while rows
         * 2, 5, 7 and 8 are empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1},     //0
                    {2, 4},     //1
                    {},     //2
                    {3, 5, 6},     //3
                    {7},     //4
                    {},     //5
                    {8},     //6
                    {},     //7
                    {}
            };
        }
        /**
         * One sound per piece. The pop sound is used for both pieces 0 and 7, and these are
         * separate entries, so changing one leaves the other piece's sound as it is.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.a021480957_pop, //0
                    R.raw.a041665449_metal_55_gallon_drum_barrel_im, //1
                    R.raw.piece_whissle_6, //2
                    R.raw.itemsuccess, //3
                    R.raw.piece_whissle_1, //4
                    R.raw.a008727298_metallic_bonk, //5
                    R.raw.a023313046_hollow_metal_barrel_hit_impact, //6
                    R.raw.a021480957_pop, //7
                    R.raw.piece_whissle_4 //8
            };
        }
    }

    /**
     * Eight-piece theme selected by PUZZLE_7. Every getter below returns eight entries, indices 0
     * to 7.
     */
    private static class IceCreamTruckTheme extends PuzzleTheme {
        /**
         * Piece 0 starts at the left edge with x 0. Pieces 1 and 5 share y 460.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(0, 96), //0
                    new Point(721, 460), //1
                    new Point(276, 189), //2
                    new Point(740, 36), //3
                    new Point(332, 199), //4
                    new Point(368, 460), //5
                    new Point(254, 204), //6
                    new Point(626, 277) //7
            };
        }
        /**
         * Piece 6 is the narrowest at 58 wide and 295 tall. Pieces 1 and 5 share 130 by 112 and
         * the same target (150,132), but their slot x differs by two, 960 against 962.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(494, 477), //0
                    new Point(130, 112), //1
                    new Point(677, 330), //2
                    new Point(130, 98), //3
                    new Point(302, 208), //4
                    new Point(130, 112), //5
                    new Point(58, 295), //6
                    new Point(140, 141) //7
            };
        }
        /**
         * The trailing comma after piece 7 is legal in a Java array initializer and adds no
         * element, so the length stays eight. The same holds for the slot and base-image arrays
         * below.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(190, 184), //0
                    new Point(150, 132), //1
                    new Point(190, 96), //2
                    new Point(150, 118), //3
                    new Point(190, 135), //4
                    new Point(150, 132), //5
                    new Point(65, 202), //6
                    new Point(171, 177), //7
            };
        }
        /**
         * Piece 6 has slot x 1004, the largest slot x in any theme.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(938, 15), //0
                    new Point(960, 41), //1
                    new Point(942, 59), //2
                    new Point(962, 48), //3
                    new Point(942, 40), //4
                    new Point(962, 41), //5
                    new Point(1004, 6), //6
                    new Point(952, 19), //7
            };
        }
        /**
         * Drawable ids in piece order, matching the positions and sizes above index for index.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.icecreamtruck0_0, //0
                    R.drawable.icecreamtruck1_0, //1
                    R.drawable.icecreamtruck2_0, //2
                    R.drawable.icecreamtruck3_0, //3
                    R.drawable.icecreamtruck4_0, //4
                    R.drawable.icecreamtruck5_0, //5
                    R.drawable.icecreamtruck6_0, //6
                    R.drawable.icecreamtruck7_0, //7
            };
        }
        /**
         * Large variants in the same order as the base images.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.icecreamtruck0_1, //0
                    R.drawable.icecreamtruck1_1, //1
                    R.drawable.icecreamtruck2_1, //2
                    R.drawable.icecreamtruck3_1, //3
                    R.drawable.icecreamtruck4_1, //4
                    R.drawable.icecreamtruck5_1, //5
                    R.drawable.icecreamtruck6_1, //6
                    R.drawable.icecreamtruck7_1  //7
            };
        }
        /**
         * Small variants in the same order as the base images.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.icecreamtruck0_s, //0
                    R.drawable.icecreamtruck1_s, //1
                    R.drawable.icecreamtruck2_s, //2
                    R.drawable.icecreamtruck3_s, //3
                    R.drawable.icecreamtruck4_s, //4
                    R.drawable.icecreamtruck5_s, //5
                    R.drawable.icecreamtruck6_s, //6
                    R.drawable.icecreamtruck7_s  //7
            };
        }
        /**
         * Each index from 0 to 7 appears once across the rows. Row 0 holds three entries (0, 1,
         * 3), and rows 1, 6 and 7 are empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1,3},     //0
                    {},     //1
                    {2},     //2
                    {5,6},     //3
                    {4},     //4
                    {7},     //5
                    {},     //6
                    {}      //7
            };
        }
        /**
         * Eight distinct sound ids, one per piece in index order.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.itemsuccess, //0
                    R.raw.puzzle9_pop, //1
                    R.raw.a008906316_zing_cartoon, //2
                    R.raw.a021485081_slide_down, //3
                    R.raw.dring3, //4
                    R.raw.piece_whissle_1, //5
                    R.raw.correctpiece, //6
                    R.raw.a008727298_metallic_bonk //7
            };
        }
    }

    /**
     * Eight-piece theme selected by PUZZLE_6, with indices 0 to 7 in every array.
     */
    private static class FireTruckTheme extends PuzzleTheme {
        /**
         * Pieces 1 and 5 share y 456, and pieces 4 and 6 share y 253; each pair differs only in x.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(11, 1), //0
                    new Point(656, 456), //1
                    new Point(210, 202), //2
                    new Point(250, 266), //3
                    new Point(709, 253), //4
                    new Point(273, 456), //5
                    new Point(627, 253), //6
                    new Point(615, 350) //7
            };
        }
        /**
         * Piece 0 is the largest at 457 by 572. Pieces 1 and 5 are both 136 by 117 and also share
         * target (156,137) and slot (959,39), so their layout entries are identical.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(457, 572), //0
                    new Point(136, 117), //1
                    new Point(684, 303), //2
                    new Point(351, 63), //3
                    new Point(150, 79), //4
                    new Point(136, 117), //5
                    new Point(75, 79), //6
                    new Point(99, 99) //7
            };
        }
        /**
         * The trailing comma after piece 7 adds no element, so the length stays eight. The slot
         * array below ends the same way.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(163, 202), //0
                    new Point(156, 137), //1
                    new Point(190, 87), //2
                    new Point(190, 43), //3
                    new Point(170, 98), //4
                    new Point(156, 137), //5
                    new Point(95, 98), //6
                    new Point(118, 118), //7
            };
        }
        /**
         * Slot x runs from 942 to 990, with piece 6 farthest right.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(956, 6), //0
                    new Point(959, 39), //1
                    new Point(942, 63), //2
                    new Point(942, 86), //3
                    new Point(952, 58), //4
                    new Point(959, 39), //5
                    new Point(990, 58), //6
                    new Point(978, 48), //7
            };
        }
        /**
         * Base drawables in piece order. The last entry has no trailing comma, which changes
         * nothing in the length.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.firetruck0_0, //0
                    R.drawable.firetruck1_0, //1
                    R.drawable.firetruck2_0, //2
                    R.drawable.firetruck3_0, //3
                    R.drawable.firetruck4_0, //4
                    R.drawable.firetruck5_0, //5
                    R.drawable.firetruck6_0, //6
                    R.drawable.firetruck7_0 //7
            };
        }
        /**
         * Large drawables, indexed like getBaseImages.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.firetruck0_1, //0
                    R.drawable.firetruck1_1, //1
                    R.drawable.firetruck2_1, //2
                    R.drawable.firetruck3_1, //3
                    R.drawable.firetruck4_1, //4
                    R.drawable.firetruck5_1, //5
                    R.drawable.firetruck6_1, //6
                    R.drawable.firetruck7_1  //7
            };
        }
        /**
         * Small drawables, indexed like getBaseImages.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.firetruck0_s, //0
                    R.drawable.firetruck1_s, //1
                    R.drawable.firetruck2_s, //2
                    R.drawable.firetruck3_s, //3
                    R.drawable.firetruck4_s, //4
                    R.drawable.firetruck5_s, //5
                    R.drawable.firetruck6_s, //6
                    R.drawable.firetruck7_s  //7
            };
        }
        /**
         * Each index from 0 to 7 appears once. Row 3 holds 4, 5 and 6, and rows 4, 6 and 7 are
         * empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1},     //0
                    {3},       //1
                    {2},       //2
                    {4,5,6},   //3
                    {},        //4
                    {7},       //5
                    {},        //6
                    {}         //7
            };
        }
        /**
         * metallic_bonk is the sound for both piece 3 and piece 7. The other six ids are distinct.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.a021480957_pop, //0
                    R.raw.itemsuccess, //1
                    R.raw.a008906316_zing_cartoon, //2
                    R.raw.a008727298_metallic_bonk, //3
                    R.raw.a026657418_mouth_pop_005, //4
                    R.raw.a021485081_slide_down, //5
                    R.raw.piece_whissle_6, //6
                    R.raw.a008727298_metallic_bonk //7
            };
        }
    }

    /**
     * Ten-piece theme selected by PUZZLE_5. Every array has ten entries, indices 0 to 9.
     */
    private static class AirplaneTheme extends PuzzleTheme {
        /**
         * Most y values lie between 244 and 452, while piece 4 sits much higher at y 36.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
              new Point(32, 452), //0
              new Point(334, 304), //1
              new Point(149, 439), //2
              new Point(243, 246), //3
              new Point(271, 36), //4
              new Point(326, 384), //5
              new Point(337, 433), //6
              new Point(51, 244), //7
              new Point(228, 437), //8
              new Point(514, 443) //9
            };
        }
        /**
         * Piece 1 is the widest at 622 by 178, and no two pieces in this theme share a size.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(133, 164), //0
                    new Point(622, 178), //1
                    new Point(93, 169), //2
                    new Point(218, 194), //3
                    new Point(197, 126), //4
                    new Point(140, 79), //5
                    new Point(115, 177), //6
                    new Point(141, 101), //7
                    new Point(133, 172), //8
                    new Point(224, 75) //9
            };
        }
        /**
         * Pieces 1, 3, 4 and 9 share target x 190, and piece 2 has the smallest x, 127.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(156, 184), //0
                    new Point(190, 59), //1
                    new Point(127, 196), //2
                    new Point(190, 171), //3
                    new Point(190, 128), //4
                    new Point(159, 99), //5
                    new Point(151, 197), //6
                    new Point(160, 120), //7
                    new Point(160, 196), //8
                    new Point(190, 86) //9
            };
        }
        /**
         * Pieces 2, 6 and 8 share slot y 9, with x 974, 962 and 957 respectively.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(959, 15), //0
                    new Point(942, 78), //1
                    new Point(974, 9), //2
                    new Point(942, 22), //3
                    new Point(942, 43), //4
                    new Point(958, 58), //5
                    new Point(962, 9), //6
                    new Point(957, 47), //7
                    new Point(957, 9), //8
                    new Point(942, 64) //9
            };
        }
        /**
         * Ten base drawables in piece order, from airplane0_0 to airplane9_0.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.airplane0_0, //0
                    R.drawable.airplane1_0, //1
                    R.drawable.airplane2_0, //2
                    R.drawable.airplane3_0, //3
                    R.drawable.airplane4_0, //4
                    R.drawable.airplane5_0, //5
                    R.drawable.airplane6_0, //6
                    R.drawable.airplane7_0, //7
                    R.drawable.airplane8_0, //8
                    R.drawable.airplane9_0 //9
            };
        }
        /**
         * Ten large drawables in the same order.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.airplane0_1, //0
                    R.drawable.airplane1_1, //1
                    R.drawable.airplane2_1, //2
                    R.drawable.airplane3_1, //3
                    R.drawable.airplane4_1, //4
                    R.drawable.airplane5_1, //5
                    R.drawable.airplane6_1, //6
                    R.drawable.airplane7_1, //7
                    R.drawable.airplane8_1, //8
                    R.drawable.airplane9_1  //9
            };
        }
        /**
         * Ten small drawables in the same order.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.airplane0_s, //0
                    R.drawable.airplane1_s, //1
                    R.drawable.airplane2_s, //2
                    R.drawable.airplane3_s, //3
                    R.drawable.airplane4_s, //4
                    R.drawable.airplane5_s, //5
                    R.drawable.airplane6_s, //6
                    R.drawable.airplane7_s, //7
                    R.drawable.airplane8_s, //8
                    R.drawable.airplane9_s  //9
            };
        }
        /**
         * Each index from 0 to 9 appears once. Row 2 pairs 3 with 9, and rows 3, 5, 8 and 9 are
         * empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1,4},     //0
                    {2},         //1
                    {3,9},       //2
                    {},          //3
                    {5},         //4
                    {},          //5
                    {6,7},       //6
                    {8},         //7
                    {},          //8
                    {}           //9
            };
        }
        /**
         * metallic_bonk appears at both 3 and 9, and the other eight ids are distinct.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.puzzle11_yoho, //0
                    R.raw.piece_whissle_3, //1
                    R.raw.a039249777_surprised_short, //2
                    R.raw.a008727298_metallic_bonk, //3
                    R.raw.piece_whissle_6, //4
                    R.raw.piece_whissle_1, //5
                    R.raw.a018152648_surprised_short, //6
                    R.raw.piece_laughter_2, //7
                    R.raw.puzzle9_juppi, //8
                    R.raw.a008727298_metallic_bonk //9
            };
        }
    }

    /**
     * Eleven-piece theme selected by PUZZLE_4. Every array has eleven entries, indices 0 to 10.
     */
    private static class CarTheme extends PuzzleTheme {
        /**
         * Pieces 3 and 6 share y 390, and pieces 7 and 10 share y 348; each pair differs only in
         * x.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(301, 219), //0
                    new Point(676, 62), //1
                    new Point(733, 421), //2
                    new Point(266, 390), //3
                    new Point(441, 378), //4
                    new Point(24, 135), //5
                    new Point(695, 390), //6
                    new Point(210, 348), //7
                    new Point(575, 378), //8
                    new Point(303, 421), //9
                    new Point(662, 348)  //10
            };
        }
        /**
         * Pieces 2 and 9 (105 by 105) and pieces 3 and 6 (181 by 169) repeat sizes. Each pair also
         * repeats its target and slot below.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(519, 272), //0
                    new Point(171, 115), //1
                    new Point(105, 105), //2
                    new Point(181, 169), //3
                    new Point(110, 108), //4
                    new Point(258, 310), //5
                    new Point(181, 169), //6
                    new Point(281, 143), //7
                    new Point(136, 108), //8
                    new Point(105, 105), //9
                    new Point(264, 143)  //10
            };
        }
        /**
         * Pieces 0 and 7 share target (190,103) and slot (942,55), even though their sizes differ:
         * 519 by 272 against 281 by 143.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(190, 103), //0
                    new Point(193, 146), //1
                    new Point(125, 125), //2
                    new Point(201, 189), //3
                    new Point(129, 127), //4
                    new Point(170, 202), //5
                    new Point(201, 189), //6
                    new Point(190, 103), //7
                    new Point(156, 127), //8
                    new Point(125, 125), //9
                    new Point(190, 109)  //10
            };
        }
        /**
         * Slot x runs from 937 to 975. The repeated rows follow the pairs noted for sizes and
         * targets.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(942, 55), //0
                    new Point(941, 34), //1
                    new Point(975, 45), //2
                    new Point(937, 13), //3
                    new Point(973, 44), //4
                    new Point(952, 6), //5
                    new Point(937, 13), //6
                    new Point(942, 55), //7
                    new Point(959, 44), //8
                    new Point(975, 45), //9
                    new Point(942, 53)  //10
            };
        }
        /**
         * The two-digit index 10 keeps the same prefix, number and suffix form as the single-digit
         * names.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.car0_0, //0
                    R.drawable.car1_0, //1
                    R.drawable.car2_0, //2
                    R.drawable.car3_0, //3
                    R.drawable.car4_0, //4
                    R.drawable.car5_0, //5
                    R.drawable.car6_0, //6
                    R.drawable.car7_0, //7
                    R.drawable.car8_0, //8
                    R.drawable.car9_0, //9
                    R.drawable.car10_0  //10
            };
        }
        /**
         * Large drawables, eleven entries in piece order.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.car0_1, //0
                    R.drawable.car1_1, //1
                    R.drawable.car2_1, //2
                    R.drawable.car3_1, //3
                    R.drawable.car4_1, //4
                    R.drawable.car5_1, //5
                    R.drawable.car6_1, //6
                    R.drawable.car7_1, //7
                    R.drawable.car8_1, //8
                    R.drawable.car9_1, //9
                    R.drawable.car10_1  //10
            };
        }
        /**
         * Small drawables, eleven entries in piece order.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.car0_s, //0
                    R.drawable.car1_s, //1
                    R.drawable.car2_s, //2
                    R.drawable.car3_s, //3
                    R.drawable.car4_s, //4
                    R.drawable.car5_s, //5
                    R.drawable.car6_s, //6
                    R.drawable.car7_s, //7
                    R.drawable.car8_s, //8
                    R.drawable.car9_s, //9
                    R.drawable.car10_s  //10
            };
        }
        /**
         * Each index from 0 to 10 appears once. Rows 0 and 1 carry three entries each, and five
         * rows (2, 3, 6, 8, 10) are empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1,5},     //0
                    {2,3,4},     //1
                    {},          //2
                    {},          //3
                    {8},         //4
                    {6,7},       //5
                    {},          //6
                    {9},         //7
                    {},          //8
                    {10},        //9
                    {}          //10
            };
        }
        /**
         * pop is used at 2 and 10, and metallic_bonk at 4 and 9, each as a separate entry.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.piece_whissle_2, //0
                    R.raw.piece_whissle_3, //1
                    R.raw.a021480957_pop, //2
                    R.raw.piece_whissle_6, //3
                    R.raw.a008727298_metallic_bonk, //4
                    R.raw.piece_whissle_1, //5
                    R.raw.puzzle9_pop, //6
                    R.raw.a021485081_slide_down, //7
                    R.raw.a020492032_metallic_door, //8
                    R.raw.a008727298_metallic_bonk, //9
                    R.raw.a021480957_pop //10
            };
        }
    }

    /**
     * Ten-piece theme selected by PUZZLE_3. Every array has ten entries, indices 0 to 9.
     */
    private static class TrainTheme extends PuzzleTheme {
        /**
         * Pieces 8, 1, 7 and 3 share y 514 and are spread along x at 222, 418, 580 and 777.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(558, 305), //0
                    new Point(418, 514), //1
                    new Point(18, 178), //2
                    new Point(777, 514), //3
                    new Point(780, 299), //4
                    new Point(199, 333), //5
                    new Point(587, 331), //6
                    new Point(580, 514), //7
                    new Point(222, 514), //8
                    new Point(233, 348) //9
            };
        }
        /**
         * Four pieces (1, 3, 7 and 8) share 111 by 52, target (130,72) and slot (972,71). Only
         * their images and sounds tell them apart.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(355, 238), //0
                    new Point(111, 52), //1
                    new Point(420, 387), //2
                    new Point(111, 52), //3
                    new Point(113, 96), //4
                    new Point(359, 210), //5
                    new Point(84, 159), //6
                    new Point(111, 52), //7
                    new Point(111, 52), //8
                    new Point(90, 139) //9
            };
        }
        /**
         * Pieces 0, 2 and 5 share x 190, differing in y from 115 to 174.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(190, 131), //0
                    new Point(130, 72), //1
                    new Point(190, 174), //2
                    new Point(130, 72), //3
                    new Point(136, 124), //4
                    new Point(190, 115), //5
                    new Point(104, 178), //6
                    new Point(130, 72), //7
                    new Point(130, 72), //8
                    new Point(110, 158) //9
            };
        }
        /**
         * Slot x runs from 942 to 985, with piece 6 farthest right.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(942, 42), //0
                    new Point(972, 71), //1
                    new Point(942, 20), //2
                    new Point(972, 71), //3
                    new Point(969, 45), //4
                    new Point(942, 49), //5
                    new Point(985, 18), //6
                    new Point(972, 71), //7
                    new Point(972, 71), //8
                    new Point(982, 28)  //9
            };
        }
        /**
         * Base drawables, one per piece in index order.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.train0_0, //0
                    R.drawable.train1_0, //1
                    R.drawable.train2_0, //2
                    R.drawable.train3_0, //3
                    R.drawable.train4_0, //4
                    R.drawable.train5_0, //5
                    R.drawable.train6_0, //6
                    R.drawable.train7_0, //7
                    R.drawable.train8_0, //8
                    R.drawable.train9_0  //9
            };
        }
        /**
         * Large drawables, same order as the base images.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.train0_1, //0
                    R.drawable.train1_1, //1
                    R.drawable.train2_1, //2
                    R.drawable.train3_1, //3
                    R.drawable.train4_1, //4
                    R.drawable.train5_1, //5
                    R.drawable.train6_1, //6
                    R.drawable.train7_1, //7
                    R.drawable.train8_1, //8
                    R.drawable.train9_1  //9
            };
        }
        /**
         * Small drawables, same order as the base images.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.train0_s, //0
                    R.drawable.train1_s, //1
                    R.drawable.train2_s, //2
                    R.drawable.train3_s, //3
                    R.drawable.train4_s, //4
                    R.drawable.train5_s, //5
                    R.drawable.train6_s, //6
                    R.drawable.train7_s, //7
                    R.drawable.train8_s, //8
                    R.drawable.train9_s  //9
            };
        }
        /**
         * Each index from 0 to 9 appears once. Row 8 lists 8 itself while row 7 lists 9, and rows
         * 5, 6 and 9 are empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,1,2},     //0
                    {4},         //1
                    {3},         //2
                    {5,6},       //3
                    {7},         //4
                    {},          //5
                    {},          //6
                    {9},         //7
                    {8},         //8
                    {}           //9
            };
        }
        /**
         * metallic_bonk appears at 0 and 8. The pop and puzzle9_pop ids are separate resources.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.a008727298_metallic_bonk, //0
                    R.raw.puzzle9_pop, //1
                    R.raw.itemsuccess, //2
                    R.raw.correctpiece, //3
                    R.raw.a034764958_train_bell_no_03_short, //4
                    R.raw.a020492032_hard_metallic_flick, //5
                    R.raw.puzzle9_drong, //6
                    R.raw.a021480957_pop, //7
                    R.raw.a008727298_metallic_bonk, //8
                    R.raw.policedoor_close //9
            };
        }
    }

    /**
     * Eight-piece theme selected by PUZZLE_2, with indices 0 to 7 in every array.
     */
    private static class BoatTheme extends PuzzleTheme {
        /**
         * Piece 7 starts at x 0, and piece 2 has the largest y, 519.
         */
        @Override
        public Point[] getScatterPositions() {
            return new Point[] {
                    new Point(308, 156), // 0
                    new Point(580, 187), // 1
                    new Point(144, 519), // 2
                    new Point(682, 183), // 3
                    new Point(415, 202), // 4
                    new Point(239, 370), // 5
                    new Point(66, 55), // 6
                    new Point(0, 469) // 7
            };
        }
        /**
         * Piece 7 is 1136 wide, the widest entry in any theme.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(299, 261), // 0
                    new Point(171, 219), // 1
                    new Point(133, 108), // 2
                    new Point(164, 235), // 3
                    new Point(111, 184), // 4
                    new Point(631, 163), // 5
                    new Point(184, 127), // 6
                    new Point(1136, 171) // 7
            };
        }
        /**
         * Piece 4's target (111,184) has the same numbers as its size, 111 by 184.
         */
        @Override
        public Point[] getTargetPositions() {
            return new Point[] {
                    new Point(190, 167), // 0
                    new Point(163, 202), // 1
                    new Point(159, 127), // 2
                    new Point(152, 202), // 3
                    new Point(111, 184), // 4
                    new Point(190, 53), // 5
                    new Point(203, 147), // 6
                    new Point(190, 31) // 7
            };
        }
        /**
         * Slot x runs from 936 to 978. Piece 6 has slot x 936, the smallest in any theme.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(942, 23), // 0
                    new Point(955, 6), // 1
                    new Point(960, 46), // 2
                    new Point(957, 6), // 3
                    new Point(978, 15), // 4
                    new Point(942, 80), // 5
                    new Point(936, 34), // 6
                    new Point(940, 91) // 7
            };
        }
        /**
         * Base drawables in piece order, written with a space after the comment marker unlike the
         * themes above.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.boat0_0, // 0
                    R.drawable.boat1_0, // 1
                    R.drawable.boat2_0, // 2
                    R.drawable.boat3_0, // 3
                    R.drawable.boat4_0, // 4
                    R.drawable.boat5_0, // 5
                    R.drawable.boat6_0, // 6
                    R.drawable.boat7_0  // 7
            };
        }
        /**
         * Large drawables, same order as the base images.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.boat0_1, // 0
                    R.drawable.boat1_1, // 1
                    R.drawable.boat2_1, // 2
                    R.drawable.boat3_1, // 3
                    R.drawable.boat4_1, // 4
                    R.drawable.boat5_1, // 5
                    R.drawable.boat6_1, // 6
                    R.drawable.boat7_1  // 7
            };
        }
        /**
         * Small drawables, same order as the base images.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.boat0_s, // 0
                    R.drawable.boat1_s, // 1
                    R.drawable.boat2_s, // 2
                    R.drawable.boat3_s, // 3
                    R.drawable.boat4_s, // 4
                    R.drawable.boat5_s, // 5
                    R.drawable.boat6_s, // 6
                    R.drawable.boat7_s  // 7
            };
        }
        /**
         * Row 0 holds three entries (0, 2, 6), row 4 holds 4 and 5, and rows 3 and 7 are empty.
         */
        @Override
        public int[][] getLinkedPieces() {
            return new int[][] {
                    {0,2,6},     // 0
                    {1},         // 1
                    {3},         // 2
                    {},          // 3
                    {4,5},       // 4
                    {6},         // 5
                    {7},            // 6
                    {}           // 7
            };
        }
        /**
         * Eight distinct sound ids, one per piece in index order.
         */
        @Override
        public int[] getSoundEffects(){
            return new int[] {
                    R.raw.a021480957_pop, // 0
                    R.raw.a018152648_surprised_short, // 1
                    R.raw.fish4_short, // 2
                    R.raw.puzzle11_yoho, // 3
                    R.raw.a008727298_metallic_bonk, // 4
                    R.raw.piece_whissle_1, // 5
                    R.raw.piece_whissle_6, // 6
                    R.raw.fish1  // 7
            };
        }
    }

    /**
     * Eleven-piece theme returned for PUZZLE_1 and by the factory's default branch.
     */
    private static class PoliceCarTheme extends PuzzleTheme {
        /**
         * Piece 9 sits farthest right at x 922. Pieces 5 and 8 share y 374, and pieces 6 and 10
         * share y 462.
         */
        @Override
        public Point[] getScatterPositions(){
            return new Point[] {
                    new Point(627, 265), // 0
                    new Point(15, 128), // 1
                    new Point(762, 335), // 2
                    new Point(236, 246), // 3
                    new Point(358, 222), // 4
                    new Point(366, 374), // 5
                    new Point(325, 462), // 6
                    new Point(351, 36), // 7
                    new Point(570, 374), // 8
                    new Point(922, 365), // 9
                    new Point(678, 462) // 10
            };
        }
        /**
         * Pieces 5 and 8 share 178 by 139 and target (198,159), but their slot x differs by two.
         * Pieces 6 and 10 share size, target (150,130) and slot (962,42).
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[] {
                    new Point(127, 137), // 0
                    new Point(429, 445), // 1
                    new Point(143, 183), // 2
                    new Point(122, 272), // 3
                    new Point(404, 296), // 4
                    new Point(178, 139), // 5
                    new Point(130, 110), // 6
                    new Point(165, 124), // 7
                    new Point(178, 139), // 8
                    new Point(177, 210), // 9
                    new Point(130, 110) // 10
            };
        }
        /**
         * Piece 3 has the smallest x here, 98, and piece 2 the largest y, 208.
         */
        @Override
        public Point[] getTargetPositions(){
            return new Point[] {
                    new Point(154, 160), // 0
                    new Point(191, 198), // 1
                    new Point(162, 208), // 2
                    new Point(98, 202), // 3
                    new Point(190, 143), // 4
                    new Point(198, 159), // 5
                    new Point(150, 130), // 6
                    new Point(183, 146), // 7
                    new Point(198, 159), // 8
                    new Point(173, 202), // 9
                    new Point(150, 130) // 10
            };
        }
        /**
         * Piece 2 has y -4, the only negative coordinate in this class.
         */
        @Override
        public Point[] getSlotPositions() {
            return new Point[] {
                    new Point(964, 33), // 0
                    new Point(939, 8), // 1
                    new Point(968, -4), // 2
                    new Point(984, 6), // 3
                    new Point(940, 36), // 4
                    new Point(938, 34), // 5
                    new Point(962, 42), // 6
                    new Point(946, 34), // 7
                    new Point(940, 34), // 8
                    new Point(951, 6), // 9
                    new Point(962, 42) // 10
            };
        }
        /**
         * Base drawables in piece order, from policecar0_0 to policecar10_0.
         */
        @Override
        public int[] getBaseImages() {
            return new int[] {
                    R.drawable.policecar0_0, // 0
                    R.drawable.policecar1_0, // 1
                    R.drawable.policecar2_0, // 2
                    R.drawable.policecar3_0, // 3
                    R.drawable.policecar4_0, // 4
                    R.drawable.policecar5_0, // 5
                    R.drawable.policecar6_0, // 6
                    R.drawable.policecar7_0, // 7
                    R.drawable.policecar8_0, // 8
                    R.drawable.policecar9_0, // 9
                    R.drawable.policecar10_0 // 10
            };
        }
        /**
         * Large drawables, same order as the base images.
         */
        @Override
        public int[] getLargeImages() {
            return new int[] {
                    R.drawable.policecar0_1, // 0
                    R.drawable.policecar1_1, // 1
                    R.drawable.policecar2_1, // 2
                    R.drawable.policecar3_1, // 3
                    R.drawable.policecar4_1, // 4
                    R.drawable.policecar5_1, // 5
                    R.drawable.policecar6_1, // 6
                    R.drawable.policecar7_1, // 7
                    R.drawable.policecar8_1, // 8
                    R.drawable.policecar9_1, // 9
                    R.drawable.policecar10_1 // 10
            };
        }
        /**
         * Small drawables, same order as the base images.
         */
        @Override
        public int[] getSmallImages() {
            return new int[] {
                    R.drawable.policecar0_s, // 0
                    R.drawable.policecar1_s, // 1
                    R.drawable.policecar2_s, // 2
                    R.drawable.policecar3_s, // 3
                    R.drawable.policecar4_s, // 4
                    R.drawable.policecar5_s, // 5
                    R.drawable.policecar6_s, // 6
                    R.drawable.policecar7_s, // 7
                    R.drawable.policecar8_s, // 8
                    R.drawable.policecar9_s, // 9
                    R.drawable.policecar10_s // 10
            };
        }
        /**
         * Each index from 0 to 10 appears once. Row 0 holds four entries (0, 1, 2, 7), and rows 1,
         * 3, 8, 9 and 10 are empty.
         */
        @Override
        public int[][] getLinkedPieces(){
            return new int[][] {
                {0,1,2,7}, // 0
                {}, // 1
                {3}, // 2
                {}, // 3
                {4,9}, // 4
                {5,6}, // 5
                {8}, // 6
                {10}, // 7
                {}, // 8
                {}, // 9
                {} // 10
            };
        }
        /**
         * These entries carry no index comments, but position still gives the piece index:
         * car_horn_2 belongs to piece 0 and piece_whissle_4 to piece 10. All eleven ids are
         * distinct.
         */
        @Override
        public int[] getSoundEffects() {
            return new int[]{
                    R.raw.car_horn_2,
                    R.raw.a021480957_pop,
                    R.raw.a008727298_metallic_bonk,
                    R.raw.piece_whissle_1,
                    R.raw.a020492032_hard_metallic_flick_short,
                    R.raw.policedoor_close,
                    R.raw.puzzle9_pop,
                    R.raw.piece_whissle_6,
                    R.raw.piece_whissle_3,
                    R.raw.piece_laughter_2,
                    R.raw.piece_whissle_4
            };
        }
    }

}
