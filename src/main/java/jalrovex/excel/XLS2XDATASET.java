package jalrovex.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

@SuppressWarnings("unused")
public class XLS2XDATASET implements HSSFListener {

	private XDataSet5 xDataSet5 = null;
	private int loadStartSheetIndex = 0;
	private int loadEndSheetIndex = 0;
	private int loadStartRowIndex = 0;
	private int loadStartColumnIndex = 0;

	private int dataSetColumnCount = 0;

	private String fileAbsolutePath = "";
	private String dataSetName = "";


	private int currentSheetRowIndex = -1;
	private int currentSheetColumnIndex = -1;
	private int eventSheetIndex = -1;
	private int eventPrevSheetIndex = -1;
	
	private int prevExcelLoadRecordSum = 0;
	
	private int currentDataSetRowIndex = 0;
	private int currentDataSetColumnIndex = 0;
	
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Should we output formula values? If false, the formula text is output
	 * instead of its value.
	 */
	private boolean outputFormulaValues = true;

	/**
	 * For parsing Formulas
	 */
	private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;
	private HSSFWorkbook stubWorkbook;

	// Records we pick up as we process
	private SSTRecord sstRecord;
	private FormatTrackingHSSFListener formatListener;

	private BoundSheetRecord[] orderedBSRs;
	private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

	// For handling formulas with string results
	private int nextRow;
	private int nextColumn;
	private boolean outputNextStringRecord;

	// POI File System 객체
	private POIFSFileSystem fs;

	private int lastRowNumber;
	private int lastColumnNumber;


	/**
	 * Sheet and row indices are zero-based. Sheets from loadStartSheetIndex through
	 * loadEndSheetIndex are appended into dataSetName.
	 */
	public XLS2XDATASET(XDataSet5 xDataSet5, String dataSetName, int dataSetColumnCount, String fileAbsolutePath, int loadStartSheetIndex, int loadEndSheetIndex,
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

	public void process(String excelPassword) throws IOException, XDataException, Exception {
		logger.info("dataSetName = [" + dataSetName + "]");
		logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
		logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");
		logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
		logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
		logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
		logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");
		
		File xlsFile = new File(fileAbsolutePath);
		// A missing file returns quietly and leaves the data set untouched.
		if (!xlsFile.exists()) {
			logger.error("Not found or not a file: " + xlsFile.getPath());
			return;
		}

		logger.info("xlsFile file is exist");
		
		fs = new POIFSFileSystem(new FileInputStream(fileAbsolutePath));
		logger.info("Success to create POIFSFileSystem");

		// A null password throws here. The key is kept per thread, so it is cleared after reading.
		if (excelPassword.length() != 0) {
			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);
		}

		// Failures while reading records, such as a wrong password, are logged and passed on to the caller.
		try {
			processFile();
		} catch (Exception e) {
		    logger.error("loadExcelToXDataSet", e);
		    throw e;
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
		logger.info("Success to process excel file");
	}
	
	/**
	 * 암호화된 엑셀 파일을 비밀번호로 열기
	 * 
	 * @param xlsFile
	 * @param excelPassword
	 */
	public void setDncryptionXls(File xlsFile, String excelPassword) throws Exception {

		FileInputStream fin = null;
		POIFSFileSystem poifs = null;
		String result = "";

		try {
			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);
			fs = new POIFSFileSystem(new FileInputStream(xlsFile));
		} catch (Exception ex) {
			logger.error("setDncryptionXlsx - ex = " + ex.getMessage());
			throw new Exception(ex.getMessage());
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - fin = " + ignore);
				}
			}

			if (poifs != null) {
				try {
					poifs.close();
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - poifs = " + ignore);
				}
			}
		}
	}
	


	/**
	 * Read an Excel 97 spreadsheet using the event API, feeding each record
	 * to this listener.
	 */
	public void processFile() throws IOException {
		MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
		logger.info("Success to create MissingRecordAwareHSSFListener");

		formatListener = new FormatTrackingHSSFListener(listener);
		logger.info("Success to create FormatTrackingHSSFListener");

		HSSFEventFactory factory = new HSSFEventFactory();
		logger.info("Success to create HSSFEventFactory");

		HSSFRequest request = new HSSFRequest();
		logger.info("Success to create HSSFRequest");

		// In value mode, records go straight to the format tracker. In text mode, sheet records
		// are also collected so that a stub workbook can be built.
		if (outputFormulaValues) {
			request.addListenerForAllRecords(formatListener);
			logger.info("Success to addListenerForAllRecords, outputFormulaValues = " + outputFormulaValues);
		} else {
			workbookBuildingListener = new EventWorkbookBuilder.SheetRecordCollectingListener(formatListener);
			request.addListenerForAllRecords(workbookBuildingListener);
			logger.info("Success to addListenerForAllRecords(SheetRecordCollectingListener), outputFormulaValues = " + outputFormulaValues);
		}

		factory.processWorkbookEvents(request, fs);
		logger.info("Success to processWorkbookEvents");
	}

	/**
	 * Main HSSFListener method, processes events, and writes cell values into
	 * the data set as the file is processed.
	 */
	public void processRecord(Record record) {
		// -1 marks a record that carries no cell. Such records stop at the row and column checks.
		int thisRow = -1;
		int thisColumn = -1;
		String thisStr = "";
		int dataSetColumnIndex = 0;

		switch (record.getSid()) {
		case BoundSheetRecord.sid:
			boundSheetRecords.add((BoundSheetRecord) record);
			break;
		case BOFRecord.sid:
			BOFRecord br = (BOFRecord) record;
			if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
				// Create stub workbook if required
				if (workbookBuildingListener != null && stubWorkbook == null) {
					stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
					logger.debug("BOFRecord> Type = TYPE_WORKSHEET, getStubHSSFWorkbook");
				}

				// eventSheetIndex counts worksheet BOFs from 0 in file order, which matches the
				// order of orderedBSRs.
				eventSheetIndex++;

				// Output the worksheet name
				// Works by ordering the BSRs by the location of
				// their BOFRecords, and then knowing that we
				// process BOFRecords in byte offset order
				if (orderedBSRs == null) {
					// This is built only once, at the first worksheet BOF. That works because
					// every BoundSheetRecord comes in the workbook globals, before any sheet BOF.
					orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
				}
				logger.info("BOFRecord> Type = TYPE_WORKSHEET, eventSheetIndex = " + eventSheetIndex + ", sheet name = ["
						+ orderedBSRs[eventSheetIndex].getSheetname() + "]");
				
				
				if (eventSheetIndex < loadStartSheetIndex) {
					logger.debug("BOFRecord> below load start sheet index, sheet index = " + eventSheetIndex);
					return;
				} else if (eventSheetIndex > loadEndSheetIndex) {
					logger.debug("BOFRecord> above load end sheet index, sheet index = " + eventSheetIndex);
					return;
				}
			}
			break;

		case SSTRecord.sid:
			sstRecord = (SSTRecord) record;
			break;
		case BlankRecord.sid:
			BlankRecord brec = (BlankRecord) record;
			thisRow = brec.getRow();
			thisColumn = brec.getColumn();
			break;
		case BoolErrRecord.sid:
			BoolErrRecord berec = (BoolErrRecord) record;
			thisRow = berec.getRow();
			thisColumn = berec.getColumn();
			thisStr = berec.isBoolean() ? String.valueOf(berec.getBooleanValue()).toUpperCase() : FormulaError.forInt(berec.getErrorValue()).getString();
			logger.debug("BoolErrRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			break;

		case FormulaRecord.sid:
			FormulaRecord frec = (FormulaRecord) record;
			thisRow = frec.getRow();
			thisColumn = frec.getColumn();
			if (outputFormulaValues) {
				if (frec.getCachedResultType() == CellType.STRING.getCode()) {
					// Formula result is a string
					// This is stored in the next record
					outputNextStringRecord = true;
					nextRow = frec.getRow();
					nextColumn = frec.getColumn();
				} else if (frec.getCachedResultType() == CellType.BOOLEAN.getCode()) {
					thisStr = String.valueOf(frec.getCachedBooleanValue()).toUpperCase();
				} else if (frec.getCachedResultType() == CellType.ERROR.getCode()) {
					thisStr = FormulaError.forInt(frec.getCachedErrorValue()).getString();
				} else {
					thisStr = formatListener.formatNumberDateCell(frec);
				}
			} else {
				thisStr = HSSFFormulaParser.toFormulaString(stubWorkbook, frec.getParsedExpression());
			}
			break;
		case StringRecord.sid:
			// A StringRecord with no pending formula leaves thisRow at -1, so the check below
			// drops it.
			if (outputNextStringRecord) {
				// String for formula
				StringRecord srec = (StringRecord) record;
				thisStr = srec.getString();
				thisRow = nextRow;
				thisColumn = nextColumn;
				outputNextStringRecord = false;
			}
			break;

		case LabelRecord.sid:
			LabelRecord lrec = (LabelRecord) record;
			thisRow = lrec.getRow();
			thisColumn = lrec.getColumn();
			thisStr = lrec.getValue();
			break;
		case LabelSSTRecord.sid:
			LabelSSTRecord lsrec = (LabelSSTRecord) record;
			thisRow = lsrec.getRow();
			thisColumn = lsrec.getColumn();
			// Without a shared string table, this placeholder text is written into the cell.
			if (sstRecord == null) {
				thisStr = "(No SST Record, can't identify string)";
			} else {
				thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
			}
			break;
		case NoteRecord.sid:
			NoteRecord nrec = (NoteRecord) record;
			thisRow = nrec.getRow();
			thisColumn = nrec.getColumn();
			break;
		case NumberRecord.sid:
			NumberRecord numrec = (NumberRecord) record;
			thisRow = numrec.getRow();
			thisColumn = numrec.getColumn();
			thisStr = formatListener.formatNumberDateCell(numrec);

			boolean isADateFormat = DateUtil.isADateFormat(formatListener.getFormatIndex(numrec), formatListener.getFormatString(numrec));
			String formatString = formatListener.getFormatString(numrec);

			// Date cells are written as yyyyMMdd
			if (isADateFormat && formatString != "General" && DateUtil.isValidExcelDate(numrec.getValue())) {
				try {
					thisStr = new SimpleDateFormat("yyyyMMdd").format(DateUtil.getJavaDate(numrec.getValue()));
				} catch (Exception ignore) {
					// Bad value? Log and continue
					logger.debug("Bad date value in Excel: " + numrec.getValue(), ignore);
				}
			}
			break;
		case RKRecord.sid:
			RKRecord rkrec = (RKRecord) record;
			thisRow = rkrec.getRow();
			thisColumn = rkrec.getColumn();
			break;
		case RowRecord.sid:
			break;
		}
		
		// Missing record
		if (record instanceof MissingCellDummyRecord) {
			MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
			thisRow = mc.getRow();
			thisColumn = mc.getColumn();
			thisStr = "";
		}

		// Last cell
		if (record instanceof LastCellOfRowDummyRecord) {
			LastCellOfRowDummyRecord lc = (LastCellOfRowDummyRecord) record;
			thisRow = lc.getRow();
			
			// Rows above the start row and rows of sheets outside the load range are not padded and
			// do not move the data set row index.
			if (thisRow < loadStartRowIndex || eventSheetIndex < loadStartSheetIndex || eventSheetIndex > loadEndSheetIndex) {
				logger.debug("below load start sheet row index, sheet row index = " + thisRow);
				return;
			}

			// Fill the remaining columns of the row with blanks
			for (dataSetColumnIndex = currentDataSetColumnIndex + 1; dataSetColumnIndex < dataSetColumnCount; dataSetColumnIndex++) {
				try {
					xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
				} catch (XDataException e) {
					System.out.println("LastCellOfRowDummyRecord> Exception Msg = " + e.getMessage());
					e.printStackTrace();
				}
			}

			// This runs on the first row end seen in a new sheet. The offset becomes the row after the
			// previous sheet's last row, so several sheets are stacked into one data set. If
			// currentDataSetRowIndex is 9 when the sheet changes, the offset becomes 9.
			if (eventPrevSheetIndex != eventSheetIndex) {
				if(eventPrevSheetIndex > -1) {
					prevExcelLoadRecordSum = currentDataSetRowIndex;
				}
			
				eventPrevSheetIndex = eventSheetIndex; 
			}
			
			// Rows are assumed to arrive in order: the index set here is used for the cells of the
			// next sheet row. With loadStartRowIndex 2 and offset 0, the end of sheet row 2 gives
			// (2 - 2) + 0 + 1 = 1, so sheet row 3 goes to data set row 1.
			currentDataSetRowIndex = (thisRow - loadStartRowIndex) + prevExcelLoadRecordSum;
			currentDataSetRowIndex++;
		}

		
		// invalid row number skip
		if (thisRow < 0) {
			return;
		}
		
		// invalid column number skip
		if (thisColumn < 0) {
			return;
		}
		
		
		// Progress is logged at rows 5001, 10001 and so on.
		if (thisRow > 5000) {
			if (thisRow%5000 ==1)
				logger.info("proccess thisRow = " + thisRow + " ...");
		}
		

		
		// Sheet bounds are inclusive and zero-based. Cell values are filtered here, row ends above.
		// The BOF return above skips nothing else.
		if ((eventSheetIndex >= loadStartSheetIndex) && (eventSheetIndex <= loadEndSheetIndex)) {
			if (thisRow < loadStartRowIndex) {
				return;
			}

			if (thisColumn < loadStartColumnIndex) {
				// The reset means the row-end padding starts from column 1 when no in-range cell
				// has been written yet.
				currentDataSetColumnIndex = 0;
				return;
			}
			
			// Sheet columns are shifted to data set columns. With loadStartColumnIndex 2, sheet
			// column 5 becomes column 3.
			currentDataSetColumnIndex = thisColumn - loadStartColumnIndex; 
			
			try {
				xDataSet5.setData(dataSetName, currentDataSetColumnIndex , currentDataSetRowIndex, thisStr);
			} catch (XDataException e) {
				System.out.println("endRow> Exception Msg = " + e.getMessage());
				e.printStackTrace();
			}

			currentSheetRowIndex = thisRow; // Update row
			currentSheetColumnIndex = thisColumn; // Set column
		}
	}
}
