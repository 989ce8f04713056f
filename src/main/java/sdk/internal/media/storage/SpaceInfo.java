/*
 * Holds a free and a total storage amount as longs; only free has a getter, and toString prints
 * both.
 */
package sdk.internal.media.storage;

public class SpaceInfo {

    public long free;
    public long total;

    public SpaceInfo(long free, long total) {
        this.free = free;
        this.total = total;
    }

    public long getFree() {
        return this.free;
    }

    @Override
    public String toString(){
        return "total: " + total + ", free: " + free;
    }

}
