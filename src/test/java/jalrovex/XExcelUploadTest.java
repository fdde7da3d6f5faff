package jalrovex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.simple.JSONObject;
import org.junit.Test;

public class XExcelUploadTest extends ServletTestSupport {

	/** Row r of each sheet: text, number, blank, date (2024-03-05), formula (number * 2). */
	static void fillSheet(Workbook wb, Sheet sheet, String name, int rowCount) {
		CellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(2024, Calendar.MARCH, 5);
		for (int r = 0; r < rowCount; r++) {
			Row row = sheet.createRow(r);
			row.createCell(0).setCellValue(name + "r" + r);
			row.createCell(1).setCellValue(r + 0.5);
			row.createCell(2);
			row.createCell(3).setCellValue(date);
			row.getCell(3).setCellStyle(dateStyle);
			row.createCell(4).setCellFormula("B" + (r + 1) + "*2");
		}
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
	}

	static byte[] bytes(Workbook wb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	static byte[] xls(String password) throws IOException {
		HSSFWorkbook wb = new HSSFWorkbook();
		fillSheet(wb, wb.createSheet("S0"), "s0", 2);
		Biff8EncryptionKey.setCurrentUserPassword(password);
		try {
			return bytes(wb);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}

	@Test
	public void xlsUploadComesBackAsDataSet() throws IOException {
		JSONObject answer = upload("/XExcelUpload", "book.xls", xls(null), "DATASET_COLUMN_COUNT", "5");
		assertEquals("DS_EXCEL", ((JSONObject) ((java.util.List<?>) answer.get("dataSets")).get(0)).get("name"));
		assertEquals(Arrays.asList(
				Arrays.asList("s0r0", "0.5", "", "20240305", "1"),
				Arrays.asList("s0r1", "1.5", "", "20240305", "3")), rows(answer));
	}

	@Test
	public void nonMultipartRequestIsRefused() throws IOException {
		JSONObject answer = answer(post("/XExcelUpload", "application/x-www-form-urlencoded", "A=1".getBytes(StandardCharsets.UTF_8)));
		assertEquals("There is no multipart data in request", answer.get("errorMessage"));
	}

	@Test
	public void encryptedXlsUploadOpensWithPassword() throws IOException {
		JSONObject answer = upload("/XExcelUpload", "book.xls", xls("secret"), "DATASET_COLUMN_COUNT", "5", "EXCEL_PASSWORD", "secret");
		assertEquals(Arrays.asList("s0r1", "1.5", "", "20240305", "3"), rows(answer).get(1));
	}
}
