/*
 * Handles an Excel upload request by running XExcelUploadCore through a fixed sequence: save the
 * multipart file, optionally pass it through a DRM class named in the init parameters, then
 * convert it into the response dataset. Each request gets its own core object, so no upload state
 * is shared between requests.
 */
package jalrovex.servlet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XExcelUpload extends HttpServlet 
{
	private static final long serialVersionUID = -5623150471003745492L;
	protected final Log logger = LogFactory.getLog("jalrovex");
	
	public XExcelUpload()
	{
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		// GET requests follow the same upload path as POST.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{
		String saveFileAbsolutePath = null;
		XExcelUploadCore xExcelUpload = null;
		
		try 
		{
			String logLevel = getInitParameter("LOG_LEVEL");
			String dirPath = getInitParameter("TEMP_DIR");
			logger.debug("==============================================================");
			logger.info("XExcelUploadServlet start !!");
			
			long excelStartTime = System.currentTimeMillis();
			
			xExcelUpload = new XExcelUploadCore(request, response, logLevel);
			saveFileAbsolutePath = xExcelUpload.saveFile(getServletContext(), dirPath);
			
			// Null or empty means saving produced no file; in the error cases the core has already
			// written its error response, so there is nothing left to convert.
			if(saveFileAbsolutePath == null || saveFileAbsolutePath.length() == 0) return;
			
			String drmClassName = getInitParameter("DRM_CLASS_PATH");
			
			logger.info("DRM_CLASS_PATH : "+drmClassName);
			
			if(drmClassName != null && drmClassName.length() != 0)
			{
				// The DRM step returns the path of the file to convert from here on; null means
				// the step failed and conversion is skipped.
				saveFileAbsolutePath = xExcelUpload.processFileDrm(saveFileAbsolutePath, drmClassName);
				
				if(saveFileAbsolutePath == null) return;
			}
			
			xExcelUpload.processFile(saveFileAbsolutePath);
			
			long excelEndTime = System.currentTimeMillis();

			long diffTime = excelEndTime - excelStartTime;
			
			// Elapsed milliseconds are divided by 1000.0, so 2500 ms is logged as 2.5 seconds.
			logger.debug("최종 소요시간 [" + diffTime/(double)1000 + "]초 Start time :" + excelStartTime + " End time :" + excelEndTime);
			logger.info("XExcelUploadServlet end");
		}
		catch(Exception e)
		{
			logger.error("Exceptino Msg = " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
}
