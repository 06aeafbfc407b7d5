package nlk.base;

import java.awt.Point;

/**
 * Attaches a mutable position to a string. The position starts at (0, 0), and setX and setY change
 * that Point in place, so a caller holding it from getPosition sees the change.
 */
public class PosString {

	public PosString(String string) {
		_string = string;
	}

	public void setPosition(Point position) {
		_position = position;
	}

	public Point getPosition() {
		return _position;
	}
	
	public int getX() {
		return _position.x;
	}
	
	public int getY() {
		return _position.y;
	}
	
	public void setX(int x) {
		_position.x = x;
	}
	
	public void setY(int y) {
		_position.y = y;
	}

	public String _string;
	private Point _position = new Point();
}
