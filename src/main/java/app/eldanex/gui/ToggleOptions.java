/*
 * Holds seventeen public boolean flags that start false, which is Java's default for fields. Each
 * enableOptionNN method sets its one flag to true and returns the same object, so calls can be
 * chained. For example, new ToggleOptions().enableOption03().enableOption16() leaves only option03
 * and option16 true. Only option17 has a setter that takes a value, so it is the only flag a
 * method can turn back off. The others can be cleared only by writing the public field directly.
 */
package app.eldanex.gui;

public class ToggleOptions {
	public boolean option01;
	public boolean option02;
	public boolean option03;
	public boolean option04;
	public boolean option05;
	public boolean option06;
	public boolean option07;
	public boolean option08;
	public boolean option09;
	public boolean option10;
	public boolean option11;
	public boolean option12;
	public boolean option13;
	public boolean option14;
	public boolean option15;
	public boolean option16;
	public boolean option17;

	public ToggleOptions () {
	}
    public ToggleOptions enableOption01() {
        option01 = true;
        return this;
    }
    public ToggleOptions enableOption02() {
        option02 = true;
        return this;
    }
    public ToggleOptions enableOption03() {
        option03 = true;
        return this;
    }
    public ToggleOptions enableOption04() {
        option04 = true;
        return this;
    }
    public ToggleOptions enableOption05() {
        option05 = true;
        return this;
    }
    public ToggleOptions enableOption06() {
        option06 = true;
        return this;
    }
    public ToggleOptions enableOption07() {
        option07 = true;
        return this;
    }
    public ToggleOptions enableOption08() {
        option08 = true;
        return this;
    }
    public ToggleOptions enableOption09() {
        option09 = true;
        return this;
    }
    public ToggleOptions enableOption10() {
        option10 = true;
        return this;
    }
    public ToggleOptions enableOption11() {
        option11 = true;
        return this;
    }
    public ToggleOptions enableOption12() {
        option12 = true;
        return this;
    }
    public ToggleOptions enableOption13() {
        option13 = true;
        return this;
    }
    public ToggleOptions enableOption14() {
        option14 = true;
        return this;
    }
    public ToggleOptions enableOption15() {
        option15 = true;
        return this;
    }
    public ToggleOptions enableOption16() {
        option16 = true;
        return this;
    }
    /**
     * Unlike the enable methods, this setter takes the value, so passing false clears the flag; it
     * still returns this for chaining.
     */
    public ToggleOptions setOption17(boolean value) {
        this.option17 = value;
        return this;
    }
}
