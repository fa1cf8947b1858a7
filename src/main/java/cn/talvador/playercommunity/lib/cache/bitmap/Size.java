package cn.talvador.playercommunity.lib.cache.bitmap;

/**
 * Target decode size; toString ("WxH") is part of the memory cache key.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

}
