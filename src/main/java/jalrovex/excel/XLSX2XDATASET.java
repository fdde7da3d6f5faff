/*
 * Reads the chosen sheets of an .xlsx file, plain or password-encrypted, with POI's streaming SAX
 * reader and writes every reported cell as text into one data set. process opens the package, and
 * processFile walks the sheets in workbook order while the parser calls startRow, cell and endRow
 * on this object. cell and endRow fill skipped columns with "" through fillBlank. setData places
 * each value at a data set row derived from the sheet row, the start row and the rows stacked by
 * earlier sheets. The sheet counter and row offsets are never reset, so they carry over if process
 * runs again on the same instance.
 */
package jalrovex.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

/**
 * .xlsx 파일을 SAX(XSSFReader)로 읽어 데이타셋에 쌓는다. XLS2XDATASET 과 같은 규칙:
 * loadStartSheetIndex ~ loadEndSheetIndex 시트를 차례로 dataSetName 에 붙인다(0부터, 양끝 포함).
 */
public class XLSX2XDATASET implements SheetContentsHandler {

	private XDataSet5 xDataSet5 = null;
	private int loadStartSheetIndex = 0;
	private int loadEndSheetIndex = 0;
	private int loadStartRowIndex = 0;
	private int loadStartColumnIndex = 0;

	/**
	 * Width of each data set row: endRow pads up to this count, and cell stops padding at it.
	 */
	private int dataSetColumnCount = 0;

	private String fileAbsolutePath = "";
	private String dataSetName = "";

	/**
	 * Zero-based index of the sheet being streamed; it starts at -1 so the first sheet from the
	 * iterator becomes 0.
	 */
	private int eventSheetIndex = -1;

	// 앞 시트들이 차지한 데이타셋 행 수
	private int prevExcelLoadRecordSum = 0;

	/**
	 * Sheet row number from the last startRow, which cell and setData use to find the target data
	 * set row.
	 */
	private int currentSheetRowIndex = -1;

	// 마지막으로 끝난 행의 다음 데이타셋 행
	private int currentDataSetRowIndex = 0;
	/**
	 * Last data set column written in the current row; startRow sets it to -1 so fillBlank starts
	 * padding at column 0.
	 */
	private int currentDataSetColumnIndex = -1;

	protected final Log logger = LogFactory.getLog(getClass());

	public XLSX2XDATASET(XDataSet5 xDataSet5, String dataSetName, int dataSetColumnCount, String fileAbsolutePath, int loadStartSheetIndex, int loadEndSheetIndex,
			int loadStartRowIndex, int loadStartColumnIndex) {
		this.xDataSet5 = xDataSet5;
		this.dataSetName = dataSetName;
		this.dataSetColumnCount = dataSetColumnCount;
		this.fileAbsolutePath = fileAbsolutePath;
		this.loadStartSheetIndex = loadStartSheetIndex;
		this.loadEndSheetIndex = loadEndSheetIndex;
		this.loadStartRowIndex = loadStartRowIndex;
		this.loadStartColumnIndex = loadStartColumnIndex;
	}

	public void process(String excelPassword) throws IOException, OpenXML4JException, SAXException, ParserConfigurationException, GeneralSecurityException {
		logger.info("dataSetName = [" + dataSetName + "]");
		logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
		logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");
		logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
		logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
		logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
		logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");

		File xlsxFile = new File(fileAbsolutePath);
		// A missing file returns quietly and leaves the data set untouched.
		if (!xlsxFile.exists()) {
			logger.error("Not found or not a file: " + xlsxFile.getPath());
			return;
		}

		OPCPackage opc = null;
		POIFSFileSystem fs = null;

		try {
			// An empty password opens the file directly as a read-only package; any other value
			// treats the file as an encrypted container.
			if (excelPassword.length() == 0) {
				opc = OPCPackage.open(xlsxFile, PackageAccess.READ);
			} else {
				// 암호화된 엑셀 파일을 비밀번호로 열기
				fs = new POIFSFileSystem(xlsxFile, true);
				Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
				// A wrong password stops here with this message before any sheet is read, and the
				// finally block still releases the container.
				if (!decryptor.verifyPassword(excelPassword)) {
					throw new EncryptedDocumentException("Supplied password is invalid");
				}
				opc = OPCPackage.open(decryptor.getDataStream(fs));
			}
			logger.info("Success to open OPCPackage");

			processFile(opc);
			logger.info("Success to process excel file");
		} finally {
			if (opc != null) opc.revert();
			if (fs != null) fs.close();
		}
	}

	/**
	 * Read the sheets in workbook order with the streaming reader, feeding each cell to this handler.
	 */
	private void processFile(OPCPackage opc) throws IOException, OpenXML4JException, SAXException, ParserConfigurationException {
		XSSFReader reader = new XSSFReader(opc);
		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(opc);
		// Date-formatted numbers become yyyyMMdd text, and other numbers keep the cell's own
		// format, so a value styled #,##0 arrives as 1,234.
		DataFormatter formatter = new DataFormatter() {
			@Override
			public String formatRawCellContents(double value, int formatIndex, String formatString) {
				// Date cells are written as yyyyMMdd
				if (DateUtil.isADateFormat(formatIndex, formatString) && DateUtil.isValidExcelDate(value)) {
					return new SimpleDateFormat("yyyyMMdd").format(DateUtil.getJavaDate(value));
				}
				return super.formatRawCellContents(value, formatIndex, formatString);
			}
		};
		XMLReader parser = SAXHelper.newXMLReader();
		// false makes the handler report cached formula results rather than formula text, and the
		// null comments table means cell comments are not read.
		parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), null, strings, this, formatter, false));

		XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
		while (sheets.hasNext()) {
			InputStream sheetStream = sheets.next();
			eventSheetIndex++;
			try {
				// Sheets before the range are skipped and the loop ends after the last one, and
				// the finally block still closes the stream already taken in both cases. For
				// example, start 1 and end 1 parse only the second sheet.
				if (eventSheetIndex < loadStartSheetIndex) continue;
				if (eventSheetIndex > loadEndSheetIndex) break;

				logger.info("eventSheetIndex = " + eventSheetIndex + ", sheet name = [" + sheets.getSheetName() + "]");
				parser.parse(new InputSource(sheetStream));
				// 다음 시트는 이 시트의 마지막 행 다음부터 쌓인다.
				prevExcelLoadRecordSum = currentDataSetRowIndex;
			} finally {
				sheetStream.close();
			}
		}
	}

	/**
	 * Rows absent from the sheet XML bring no call, but the data set row still advances with the
	 * sheet row number because setData derives it from rowNum.
	 */
	@Override
	public void startRow(int rowNum) {
		currentSheetRowIndex = rowNum;
		currentDataSetColumnIndex = -1;
	}

	/**
	 * Example: with start row 1 and no earlier sheets, the end of sheet row 3 gives (3 - 1) + 0 +
	 * 1 = 3, which becomes the next sheet's offset once this sheet's parse ends.
	 */
	@Override
	public void endRow(int rowNum) {
		// Rows above the start row are not padded and do not move the data set row index.
		if (rowNum < loadStartRowIndex) return;

		// Fill the remaining columns of the row with blanks
		fillBlank(dataSetColumnCount);
		currentDataSetRowIndex = (rowNum - loadStartRowIndex) + prevExcelLoadRecordSum + 1;
	}

	/**
	 * Cells the handler does not report leave gaps, and fillBlank closes them before the next
	 * reported value is written.
	 */
	@Override
	public void cell(String cellReference, String formattedValue, XSSFComment comment) {
		if (currentSheetRowIndex < loadStartRowIndex) return;

		// Sheet columns are shifted to data set columns.
		int dataSetColumnIndex = new CellReference(cellReference).getCol() - loadStartColumnIndex;
		if (dataSetColumnIndex < 0) return;

		// Math.min keeps the padding within dataSetColumnCount for a cell to its right, and
		// setData is still called for that cell.
		fillBlank(Math.min(dataSetColumnIndex, dataSetColumnCount));
		setData(dataSetColumnIndex, formattedValue);
		currentDataSetColumnIndex = dataSetColumnIndex;
	}

	// 현재 행의 빈 셀을 endColumnIndex 앞까지 "" 로 채운다.
	private void fillBlank(int endColumnIndex) {
		for (int dataSetColumnIndex = currentDataSetColumnIndex + 1; dataSetColumnIndex < endColumnIndex; dataSetColumnIndex++) {
			setData(dataSetColumnIndex, "");
		}
	}

	private void setData(int dataSetColumnIndex, String value) {
		// Example: with start row 1 and three rows stacked by the previous sheet, sheet row 2 goes
		// to data set row (2 - 1) + 3 = 4.
		int dataSetRowIndex = (currentSheetRowIndex - loadStartRowIndex) + prevExcelLoadRecordSum;
		try {
			xDataSet5.setData(dataSetName, dataSetColumnIndex, dataSetRowIndex, value);
		} catch (XDataException e) {
			logger.error("setData> Exception Msg = " + e.getMessage());
		}
	}
}
