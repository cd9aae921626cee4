/*
 * Holds a fixed resolution in landscape order and reports it turned by a mutable portrait flag.
 * The getters and toString read through the flag, while equals and hashCode use only the stored
 * pair.
 */
package net.soldavia.selfielapse.video;

/**
 * A video resolution, stored as landscape; portrait swaps width and height.
 */
public class VideoDim {

    private final int width;
    private final int height;
    private boolean isPortrait;

    private VideoDim(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static VideoDim createFullHD() {
        return new VideoDim(1920, 1080);
    }

    public static VideoDim createHDReady() {
        return new VideoDim(1280, 720);
    }

    public static VideoDim createSD() {
        return new VideoDim(854, 480);
    }

    public void setIsPortrait(boolean isPortrait) {
        this.isPortrait = isPortrait;
    }

    /**
     * For HD ready set to portrait this gives 720 and getHeight gives 1280, so toString reads
     * 720x1280.
     */
    public int getWidth() {
        return isPortrait ? height : width;
    }

    public int getHeight() {
        return isPortrait ? width : height;
    }

    /**
     * Same resolution, whatever the orientation.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoDim)) {
            return false;
        }
        VideoDim other = (VideoDim) o;
        return width == other.width && height == other.height;
    }

    /**
     * Leaves out isPortrait, which keeps it consistent with equals, since equals ignores
     * orientation.
     */
    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return getWidth() + "x" + getHeight();
    }
}
