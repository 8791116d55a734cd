/*
 * Integer interval given by a start and a length, with an inclusive end.
 */
package unnamed;

public class Range {

    private int start;
    private int length;

    public Range() {
        this(0, 0);
    }

    public Range(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    /**
     * Inclusive end: Range(5, 3) ends at 7, so contains accepts 5 to 7, while length 0 contains
     * nothing.
     */
    public int getEnd() {
        return getStart()+getLength()-1;
    }

    public int getLength() {
        return length;
    }

    public boolean contains(int c) {
        return c >= getStart() && c <= getEnd();
    }

}
