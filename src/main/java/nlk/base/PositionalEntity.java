package nlk.base;

import nlk.exception.InvalidParameterXcp;

/**
 * A graphical entity placed at a point of the map (nodes, annotation notes), as opposed to
 * those drawn between other entities.
 */
public interface PositionalEntity
{
	/**
	 * x and y are set separately, so moving an entity takes two calls, and either call can be
	 * refused.
	 */
	int getX();

	/** @throws InvalidParameterXcp if x is not a valid position */
	void setX(int x) throws InvalidParameterXcp;

	int getY();

	/** @throws InvalidParameterXcp if y is not a valid position */
	void setY(int y) throws InvalidParameterXcp;
}
