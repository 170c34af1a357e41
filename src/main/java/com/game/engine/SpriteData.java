package com.game.engine;

final class SpriteData
{
    public int size;
    public boolean visible;
    public short[] xPositions;
    public short[] yPositions;
    public byte[] flags;
    public short[] frames;
    public short[] indices;
    public Rect attackBox;
    public Rect bodyBox;

    /**
     * All five arrays have the same length, size. bodyBox is created here, attackBox stays
     * null and visible starts false.
     */
    public SpriteData(Sprite sprite, int size) {
        this.size = size;
        this.xPositions = new short[size];
        this.yPositions = new short[size];
        this.flags = new byte[size];
        this.frames = new short[size];
        this.indices = new short[size];
        this.visible = false;
        this.bodyBox = new Rect(sprite);
    }
}
