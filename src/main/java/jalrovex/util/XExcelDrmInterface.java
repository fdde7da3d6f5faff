/*
 * Defines two operations, a boolean setup call and a call taking a file path and returning text,
 * both allowed to throw any exception.
 */
package jalrovex.util;

public interface XExcelDrmInterface {
	public boolean initialize() throws Exception;
	public String execute(String filePath) throws Exception;
}
