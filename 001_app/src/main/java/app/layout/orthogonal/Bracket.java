/*
 * Bracket records an event at a position covering the range rangeFrom..rangeTo, marked OPEN or
 * CLOSE by kind, with an optional payload and two lists that gather items opened and closed at it.
 * Identity rests on id alone, so equals and hashCode agree for brackets built with the same id.
 */
package app.layout.orthogonal;

import app.graph.Cursor;
import app.graph.LinkedItemList;

class Bracket {

	public static final byte OPEN = 8;

	public static final byte CLOSE = -8;

	private double position;

	private double rangeFrom;

	private double rangeTo;

	private byte kind;

	private long id;

	private Object payload;

	public LinkedItemList opening;

	public LinkedItemList closing;

	public Bracket(double position, double rangeFrom, double rangeTo,
			byte kind, long id) {
		this.position = position;
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
		this.kind = kind;
		this.id = id;
		opening = new LinkedItemList();
		closing = new LinkedItemList();
	}

	public boolean equals(Object obj) {
		if (obj instanceof Bracket)
			return ((Bracket) obj).id == this.id;
		else
			return false;
	}

	/**
	 * Folds the 64-bit id into 32 bits by XOR of its halves; for id 0x100000001 both halves are 1,
	 * giving 0.
	 */
	public int hashCode() {
		return (int) (this.id ^ (this.id >>> 32));
	}

	/**
	 * The flag picks the list: true goes to opening, false to closing.
	 */
	public void addBracket(boolean op, Bracket b) {
		if (op)
			opening.add(b);
		else
			closing.add(b);
	}

	public void addElement(boolean op, Segment s) {
		if (op)
			opening.add(s);
		else
			closing.add(s);
	}

	/**
	 * Matches by reference, not equals; an empty list takes e at once.
	 */
	private void addUniqueElement(LinkedItemList list, Segment e) {
		if (list.isEmpty()) {
			list.add(e);
			return;
		}

		boolean match = false;
		for (Cursor i = list.cursor(); i.hasNext() && !match;) {
			Segment ae = (Segment) i.element();
			if (ae == e)
				match = true;
			i.remove();
		}
		if (!match) {
			list.add(e);
		}
	}

	public void setPayload(Object o) {
		payload = o;
	}

	public double getPosition() {
		return position;
	}

	public double getRangeFrom() {
		return rangeFrom;
	}

	public double getRangeTo() {
		return rangeTo;
	}

	public byte getKind() {
		return kind;
	}

	public long getId() {
		return id;
	}

	public Object getPayload() {
		return payload;
	}

	/**
	 * Any kind other than OPEN prints as CLOSE.
	 */
	public String toString() {
		return ((kind == OPEN) ? "OPEN;" : "CLOSE;") + position + ";["
				+ rangeFrom + ".." + rangeTo + "]" + ";#" + id;
	}

}
