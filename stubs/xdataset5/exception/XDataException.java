/*
 * Stand-in for the grid vendor's xdataset5 library, which no registry serves.
 * Only the members that this project calls.
 */
package xdataset5.exception;

public class XDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public XDataException(String message) {
		super(message);
	}
}
