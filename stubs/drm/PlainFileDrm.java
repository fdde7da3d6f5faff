/*
 * Stand-in for a site's DRM product, which supplies the class named by the upload servlet's
 * DRM_CLASS_PATH in a real deployment. A file that carries no DRM is read as it is, so execute
 * returns the path that it is given.
 */
package drm;

import jalrovex.util.XExcelDrmInterface;

public class PlainFileDrm implements XExcelDrmInterface {
	public boolean initialize() {
		return true;
	}

	public String execute(String filePath) {
		return filePath;
	}
}
