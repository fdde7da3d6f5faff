/*
 * Builds three-sheet .xls and .xlsx workbooks in memory, optionally password-protected, and
 * uploads them through the support class. It compares the returned data set rows with rows that
 * expected computes from the layout fill writes. The tests cover the default data set name,
 * formatted numbers, formula results and dates, sheet, row and column ranges, wrong passwords,
 * removal of a failed upload, and DRM class loading.
 */
package jalrovex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONObject;
import org.junit.Test;

public class XExcelUploadTest extends ServletTestSupport {

	/**
	 * Sheets S0, S1, S2: row 0 holds the sheet name, 1234 styled #,##0 (the first own style), TRUE, a text formula and a #DIV/0! formula;
	 * rows 1-3 hold text, a number, a blank, a date
	 * (2024-03-05, not in row 2), a formula (number * 2) and a text in column 5.
	 */
	static <W extends Workbook> W fill(W wb) {
		CellStyle numberStyle = wb.createCellStyle();
		numberStyle.setDataFormat(wb.createDataFormat().getFormat("#,##0"));
		CellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(2024, Calendar.MARCH, 5);
		for (int s = 0; s < 3; s++) {
			Sheet sheet = wb.createSheet("S" + s);
			Row head = sheet.createRow(0);
			head.createCell(0).setCellValue("S" + s);
			head.createCell(1).setCellValue(1234);
			head.getCell(1).setCellStyle(numberStyle);
			head.createCell(2).setCellValue(true);
			// On sheet S0 this text formula yields S0!, and the next formula divides by zero and
			// yields #DIV/0!.
			head.createCell(3).setCellFormula("A1&\"!\"");
			head.createCell(4).setCellFormula("1/0");
			for (int r = 1; r <= 3; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue("s" + s + "r" + r);
				row.createCell(1).setCellValue(r + 0.5);
				// A cell created without a value comes back as "".
				row.createCell(2);
				if (r != 2) {
					row.createCell(3).setCellValue(date);
					row.getCell(3).setCellStyle(dateStyle);
				}
				// Column 1 holds r + 0.5, so this gives 2r + 1, for example 3 for row 1.
				row.createCell(4).setCellFormula("B" + (r + 1) + "*2");
				row.createCell(5).setCellValue("x" + s + r);
			}
		}
		// Stores the formula results in the file, and the readers report those results instead of
		// the formula text.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		return wb;
	}

	/** The data set rows of sheets s from row 1, sheet columns startColumn .. startColumn + count - 1. */
	static List<List<String>> expected(int firstSheet, int lastSheet, int startColumn, int count) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int s = firstSheet; s <= lastSheet; s++) {
			for (int r = 1; r <= 3; r++) {
				// The date cell is expected as yyyyMMdd text, and as "" in row 2. subList keeps
				// count columns from startColumn, so start 1 and count 5 drop the first text and
				// keep the column-5 text.
				rows.add(asList("s" + s + "r" + r, r + ".5", "", r == 2 ? "" : "20240305", String.valueOf(2 * r + 1), "x" + s + r)
						.subList(startColumn, startColumn + count));
			}
		}
		return rows;
	}

	static byte[] bytes(Workbook wb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	static byte[] xls(String password) throws IOException {
		// HSSF keeps this encryption password per thread, so clearing it in finally keeps later
		// workbooks written on this thread unencrypted.
		Biff8EncryptionKey.setCurrentUserPassword(password);
		try {
			return bytes(fill(new HSSFWorkbook()));
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}

	@Test
	public void xlsUploadComesBackAsDataSet() throws IOException {
		JSONObject answer = upload("/XExcelUpload", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5");
		assertEquals("DS_EXCEL", ((JSONObject) ((List<?>) answer.get("dataSets")).get(0)).get("name"));
		List<List<String>> expected = expected(0, 0, 0, 5);
		// Without START_ROW_INDEX, sheet row 0 comes back first, with 1234 formatted as 1,234 and
		// the boolean as TRUE.
		expected.add(0, asList("S0", "1,234", "TRUE", "S0!", "#DIV/0!"));
		assertEquals(expected, rows(answer));
	}

	@Test
	public void nonMultipartRequestIsRefused() throws IOException {
		JSONObject answer = answer(post("/XExcelUpload", "application/x-www-form-urlencoded", "A=1".getBytes(StandardCharsets.UTF_8)));
		assertEquals("There is no multipart data in request", answer.get("errorMessage"));
	}

	@Test
	public void encryptedXlsUploadOpensWithPassword() throws IOException {
		JSONObject answer = upload("/XExcelUpload", "book.xls", xls("secret"), "DATASET_COLUMN_COUNT", "5", "EXCEL_PASSWORD", "secret");
		// subList(1, 4) skips sheet row 0 and compares the three data rows.
		assertEquals(expected(0, 0, 0, 5), rows(answer).subList(1, 4));
		answer = upload("/XExcelUpload", "book.xls", xls("secret"), "DATASET_COLUMN_COUNT", "5", "EXCEL_PASSWORD", "wrong");
		assertEquals("XDATA_ERROR", answer.get("errorCode"));
	}

	@Test
	public void xlsSheetRangeStacksRows() throws IOException {
		// END_SHEET_INDEX 2 stacks sheets 0 to 2 into nine rows, in sheet order.
		JSONObject answer = upload("/XExcelUpload", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5", "START_ROW_INDEX", "1", "END_SHEET_INDEX", "2");
		assertEquals(expected(0, 2, 0, 5), rows(answer));
		answer = upload("/XExcelUpload", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5", "START_ROW_INDEX", "1",
				"START_SHEET_INDEX", "1", "END_SHEET_INDEX", "1");
		assertEquals(expected(1, 1, 0, 5), rows(answer));
	}

	static byte[] xlsx(String password) throws Exception {
		byte[] plain = bytes(fill(new XSSFWorkbook()));
		if (password == null) return plain;
		POIFSFileSystem fs = new POIFSFileSystem();
		Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
		encryptor.confirmPassword(password);
		// The try closes the data stream before the container is written, so the encrypted package
		// is complete in fs.
		try (OPCPackage opc = OPCPackage.open(new ByteArrayInputStream(plain)); OutputStream dataStream = encryptor.getDataStream(fs)) {
			opc.save(dataStream);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		return out.toByteArray();
	}

	/**
	 * Rows from 1, sheets 0 to 1 and sheet columns 1 to 5, which is what expected(0, 1, 1, 5)
	 * describes.
	 */
	static final String[] XLSX_RANGE = { "DATASET_COLUMN_COUNT", "5", "START_ROW_INDEX", "1", "END_SHEET_INDEX", "1", "START_COLUMN_INDEX", "1" };

	@Test
	public void xlsxUploadComesBackAsDataSet() throws Exception {
		assertEquals(expected(0, 1, 1, 5), rows(upload("/XExcelUpload", "book.xlsx", xlsx(null), XLSX_RANGE)));
	}

	@Test
	public void encryptedXlsxUploadNeedsItsPassword() throws Exception {
		byte[] file = xlsx("secret");
		// The two extra slots hold the password field and its value.
		String[] fields = Arrays.copyOf(XLSX_RANGE, XLSX_RANGE.length + 2);
		fields[XLSX_RANGE.length] = "EXCEL_PASSWORD";
		fields[XLSX_RANGE.length + 1] = "secret";
		assertEquals(expected(0, 1, 1, 5), rows(upload("/XExcelUpload", "book.xlsx", file, fields)));

		fields[XLSX_RANGE.length + 1] = "wrong";
		// The upload folder is listed before the failing request so it can be compared afterwards.
		List<String> uploads = asList(new File(tempDir, "upload").list());
		JSONObject answer = upload("/XExcelUpload", "book.xlsx", file, fields);
		assertEquals("XDATA_ERROR", answer.get("errorCode"));
		assertEquals("Supplied password is invalid", answer.get("errorMessage"));
		// the upload is deleted when reading it fails
		assertEquals(uploads, asList(new File(tempDir, "upload").list()));
	}

	@Test
	public void drmClassReadsTheUpload() throws IOException {
		// Through the DRM path the file reads the same as a plain upload, and the bad DRM path
		// answers with an error naming the class it could not load.
		assertEquals(expected(0, 0, 0, 5), rows(upload("/XExcelUploadDrm", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5", "START_ROW_INDEX", "1")));
		JSONObject answer = upload("/XExcelUploadBadDrm", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5");
		assertEquals(" DRM 클래스 파일(drm.NoSuchDrm)을 로드할 수 없습니다.", answer.get("errorMessage"));
	}
}
