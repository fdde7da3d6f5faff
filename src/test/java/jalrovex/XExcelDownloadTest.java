/*
 * Posts grid forms to the download servlet, opens each returned workbook with POI and checks its
 * contents and styles. gridForm describes a small fixed grid with a title, merged headers and
 * formatted numbers, and assertGrid checks it in both .xlsx and .xls output. plainForm generates
 * text grids of any size for the tests on sheet splitting, item styles, the style limit and
 * concurrent requests. Other tests cover passwords, the download file name, and that nothing from
 * one request carries into the next.
 */
package jalrovex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.simple.JSONValue;
import org.junit.Test;

public class XExcelDownloadTest extends ServletTestSupport {

	/** A title, two header rows with merges (head font size 10.5), and three data rows: text, #,##0 (one of them text) and 0.00 %. */
	static Map<String, String> gridForm(String fileName) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		// Font arrays give a name, a size and four flags; only the size is checked, in assertGrid.
		String font = "[\"맑은 고딕\",9,false,false,false,false]";
		String statHead = "{\"_row_type\":1,\"_column_type\":4,\"header_horzalign\":1}";
		String head = "{\"_row_type\":1,\"_column_type\":3,\"horz_align\":1,\"backcolor\":[220,220,220]}";
		form.put("EXCEL_FILE_NAME", fileName);
		form.put("EXCEL_COLUMN_COUNT", "3");
		form.put("EXCEL_HEAD_ROW_COUNT", "2");
		form.put("EXCEL_DATA_ROW_COUNT", "3");
		form.put("EXCEL_HEAD_HEIGHT", "24");
		form.put("EXCEL_DATA_HEIGHT", "20");
		form.put("IS_INCLUDE_PATTERN", "1");
		form.put("IS_INCLUDE_FONT", "1");
		form.put("IS_INCLUDE_BACKCOLOR", "1");
		form.put("IS_INCLUDE_FORECOLOR", "1");
		form.put("HEAD_FONT", "[\"맑은 고딕\",10.5,true,false,false,false]");
		form.put("DATA_FONT", font);
		form.put("EXCEL_TITLE_INFO_ARR", "[{\"title_text\":\"매출 현황\",\"title_font\":" + font + ",\"fore_color\":[0,0,128]}]");
		// Header values are listed per header row, one per column. Only the B2:C2 merge is sent,
		// yet assertGrid also expects A2:A3 and the title merge A1:C1.
		form.put("COLUMN_HEAD_VALUE_ARR_ARR", JSONValue.toJSONString(asList(asList("품목", "금액", "금액"), asList("품목", "합계", "비율"))));
		form.put("COLUMN_HEAD_META_ARR_ARR", JSONValue.toJSONString(asList(asList(statHead, head, head), asList(statHead, head, head))));
		form.put("HEAD_MERGE_INFO_COUNT", "1");
		form.put("HEAD_MERGE_INFO_ARR", "[{\"start_row_index\":0,\"end_row_index\":0,\"start_column_index\":1,\"end_column_index\":2}]");
		// Data metas are per sub row and column: column 0 is text, column 1 uses #,##0, and column
		// 2 uses 0.00 with a % after it.
		form.put("COLUMN_DATA_META_ARR_ARR", JSONValue.toJSONString(asList(asList(
				"{\"data_type\":2,\"text_horzalign\":0}",
				"{\"data_type\":0,\"pattern\":\"#,##0\",\"pattern_front_symbol\":\"\",\"pattern_rear_symbol\":\"\"}",
				"{\"data_type\":0,\"pattern\":\"0.00\",\"pattern_front_symbol\":\"\",\"pattern_rear_symbol\":\"%\"}"))));
		// Values nest by sub row, then column, then row, so column 1 holds 1200, 35000 and a
		// non-numeric text.
		form.put("COLUMN_DATA_VALUE_ARR_ARR_ARR", JSONValue.toJSONString(asList(asList(
				asList("사과", "배", "감"), asList("1200", "35000", "미정"), asList("12.5", "50", "100")))));
		form.put("ITEM_META_ARR_ARR_ARR", "null");
		return form;
	}

	static Workbook open(byte[] file, String password) throws IOException {
		return WorkbookFactory.create(new ByteArrayInputStream(file), password);
	}

	/**
	 * The title is in sheet row 0, the header rows are in 1 and 2, and data starts at row 3, so
	 * the second data row is row 4.
	 */
	static void assertGrid(Workbook wb) {
		Sheet sheet = wb.getSheetAt(0);
		assertEquals("매출 현황", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(asList("품목", "금액", "금액"), asList(text(sheet, 1, 0), text(sheet, 1, 1), text(sheet, 1, 2)));
		assertEquals(asList("품목", "합계", "비율"), asList(text(sheet, 2, 0), text(sheet, 2, 1), text(sheet, 2, 2)));
		// Points come back as a whole number, so the 10.5 point head font reads as 10.
		assertEquals(10, wb.getFontAt(sheet.getRow(1).getCell(1).getCellStyle().getFontIndexAsInt()).getFontHeightInPoints());
		assertTrue(sheet.getMergedRegions().containsAll(asList(CellRangeAddress.valueOf("A1:C1"),
				CellRangeAddress.valueOf("B2:C2"), CellRangeAddress.valueOf("A2:A3"))));
		assertEquals("사과", text(sheet, 3, 0));
		Cell amount = sheet.getRow(4).getCell(1);
		assertEquals(35000, amount.getNumericCellValue(), 0);
		assertEquals("#,##0", amount.getCellStyle().getDataFormatString());
		assertEquals("미정", text(sheet, 5, 1));
		Cell rate = sheet.getRow(5).getCell(2);
		// The value 100, sent with a % rear symbol, is stored as 1.0 and shown through 0.00%.
		assertEquals(1.0, rate.getNumericCellValue(), 1e-9);
		assertEquals("0.00%", rate.getCellStyle().getDataFormatString());
	}

	static String text(Sheet sheet, int row, int column) {
		return sheet.getRow(row).getCell(column).getStringCellValue();
	}

	@Test
	public void xlsxDownloadHoldsTheGrid() throws IOException {
		HttpURLConnection con = download(gridForm("매출.xlsx"));
		// A non-ASCII file name comes back percent-encoded as UTF-8, while the ASCII name in the
		// .xls test comes back as sent.
		assertEquals("attachment; filename=\"%EB%A7%A4%EC%B6%9C.xlsx\"", con.getHeaderField("Content-Disposition"));
		assertGrid(open(read(con), null));
	}

	@Test
	public void xlsDownloadHoldsTheGrid() throws IOException {
		HttpURLConnection con = download(gridForm("grid.xls"));
		assertEquals("attachment; filename=\"grid.xls\"", con.getHeaderField("Content-Disposition"));
		assertGrid(open(read(con), null));
	}

	@Test
	public void xlsxWithPasswordOpensOnlyWithIt() throws IOException {
		Map<String, String> form = gridForm("grid.xlsx");
		form.put("EXCEL_PASSWORD", "secret");
		byte[] file = read(download(form));
		assertGrid(open(file, "secret"));
		try {
			open(file, null);
			fail("opened without the password");
		} catch (EncryptedDocumentException expected) {
		}
	}

	@Test
	public void passwordDoesNotStayForLaterFiles() throws IOException {
		// The upload opens an encrypted .xls on a server thread, and the next download is
		// encrypted too. The eight plain downloads then run on at most four server threads, so
		// every reused thread must produce a file that opens without a password.
		upload("/XExcelUpload", "book.xls", XExcelUploadTest.xls("secret"), "DATASET_COLUMN_COUNT", "5", "EXCEL_PASSWORD", "secret");
		Map<String, String> form = gridForm("grid.xls");
		form.put("EXCEL_PASSWORD", "other");
		open(read(download(form)), "other").close();
		form.remove("EXCEL_PASSWORD");
		for (int i = 0; i < 8; i++) {
			assertGrid(open(read(download(form)), null));
		}
	}

	@Test
	public void itemStyleAppliesToItsOwnRequestOnly() throws IOException {
		Map<String, String> form = gridForm("grid.xlsx");
		// Item row 1, sub row 0, column 0 lands on sheet row 4. The item-styled cell reads back an
		// empty format string, and the same cell in the next request without items reads General.
		form.put("ITEM_META_ARR_ARR_ARR", "[[[{\"row_index\":1,\"sub_row_index\":0,\"column_index\":0,\"backcolor\":[255,0,0]}]]]");
		assertEquals("", open(read(download(form)), null).getSheetAt(0).getRow(4).getCell(0).getCellStyle().getDataFormatString());
		form.put("ITEM_META_ARR_ARR_ARR", "null");
		assertEquals("General", open(read(download(form)), null).getSheetAt(0).getRow(4).getCell(0).getCellStyle().getDataFormatString());
	}

	/** Two header rows (H0.., h0..) and text columns; the value of row r, sub row s, column c is (a + s) c r r. */
	static Map<String, String> plainForm(String fileName, int columnCount, int subRowCount, int rowCount) {
		// There is no title row, so data starts at sheet row 2, and each data row takes
		// subRowCount sheet rows.
		List<List<String>> heads = asList(new ArrayList<String>(), new ArrayList<String>());
		List<List<String>> headMetas = asList(new ArrayList<String>(), new ArrayList<String>());
		List<List<String>> metas = new ArrayList<List<String>>();
		List<List<List<String>>> values = new ArrayList<List<List<String>>>();
		for (int c = 0; c < columnCount; c++) {
			for (int h = 0; h < 2; h++) {
				heads.get(h).add((h == 0 ? "H" : "h") + c);
				headMetas.get(h).add("{}");
			}
		}
		for (int s = 0; s < subRowCount; s++) {
			metas.add(new ArrayList<String>());
			values.add(new ArrayList<List<String>>());
			for (int c = 0; c < columnCount; c++) {
				metas.get(s).add("{\"data_type\":2}");
				List<String> column = new ArrayList<String>();
				// For sub row 1, column 0 and row 5, this gives b0r5.
				for (int r = 0; r < rowCount; r++) column.add((char) ('a' + s) + "" + c + "r" + r);
				values.get(s).add(column);
			}
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("EXCEL_FILE_NAME", fileName);
		form.put("EXCEL_COLUMN_COUNT", String.valueOf(columnCount));
		form.put("EXCEL_HEAD_ROW_COUNT", "2");
		form.put("EXCEL_DATA_ROW_COUNT", String.valueOf(rowCount));
		form.put("EXCEL_DATA_SUB_ROW_COUNT", String.valueOf(subRowCount));
		form.put("HEAD_FONT", "null");
		form.put("DATA_FONT", "null");
		form.put("COLUMN_HEAD_VALUE_ARR_ARR", JSONValue.toJSONString(heads));
		form.put("COLUMN_HEAD_META_ARR_ARR", JSONValue.toJSONString(headMetas));
		form.put("COLUMN_DATA_META_ARR_ARR", JSONValue.toJSONString(metas));
		form.put("COLUMN_DATA_VALUE_ARR_ARR_ARR", JSONValue.toJSONString(values));
		form.put("HEAD_MERGE_INFO_ARR", "null");
		form.put("ITEM_META_ARR_ARR_ARR", "null");
		return form;
	}

	@Test
	public void xlsWithSubRowsGoesOnInANewSheet() throws IOException {
		// 40000 rows of two sub rows make 80000 data rows, more than the 65536 rows an .xls sheet
		// holds. The rest must go on a second sheet that repeats the headers.
		int rowCount = 40000;
		Workbook wb = open(read(download(plainForm("big.xls", 1, 2, rowCount))), null);
		assertEquals(2, wb.getNumberOfSheets());
		Sheet last = wb.getSheetAt(1);
		assertEquals(asList("H0", "h0"), asList(text(last, 0, 0), text(last, 1, 0)));
		// Each sheet's last row index minus 1 counts its data rows after the two header rows, and
		// together the two sheets must hold all 80000.
		assertEquals(2 * rowCount, wb.getSheetAt(0).getLastRowNum() - 1 + last.getLastRowNum() - 1);
		assertEquals("b0r" + (rowCount - 1), text(last, last.getLastRowNum(), 0));
	}

	static String item(int row, int subRow, int column) {
		return "{\"row_index\":" + row + ",\"sub_row_index\":" + subRow + ",\"column_index\":" + column + ",\"backcolor\":[255,0,0]}";
	}

	@Test
	public void itemStylesStayOnTheirOwnCells() throws IOException {
		// row 1, sub row 0, column 10 and row 10, sub row 1, column 0 once shared a key
		Map<String, String> form = plainForm("grid.xlsx", 11, 2, 11);
		// Row 1, sub row 0, column 10 sits at sheet row 2 + 1 * 2 + 0 = 4. Row 10, sub row 1,
		// column 0 sits at 2 + 10 * 2 + 1 = 23 and must stay General.
		form.put("ITEM_META_ARR_ARR_ARR", "[[[" + item(1, 0, 10) + "]]]");
		Sheet sheet = open(read(download(form)), null).getSheetAt(0);
		assertEquals("", sheet.getRow(2 + 2).getCell(10).getCellStyle().getDataFormatString());
		assertEquals("General", sheet.getRow(2 + 20 + 1).getCell(0).getCellStyle().getDataFormatString());
	}

	@Test
	public void xlsItemStylesOnEveryRowFitTheStyleLimit() throws IOException {
		// Each of the 4100 rows gets its own item style, more than the 4000 cell styles an .xls
		// file can hold. Data row 4099 ends up in sheet row 4101, after the two headers.
		int rowCount = 4100;
		Map<String, String> form = plainForm("grid.xls", 1, 1, rowCount);
		StringBuilder items = new StringBuilder();
		for (int r = 0; r < rowCount; r++) items.append(r == 0 ? "[" : ",").append("[[").append(item(r, 0, 0)).append("]]");
		form.put("ITEM_META_ARR_ARR_ARR", items.append("]").toString());
		Sheet sheet = open(read(download(form)), null).getSheetAt(0);
		assertEquals("a0r" + (rowCount - 1), text(sheet, rowCount + 1, 0));
		assertEquals("", sheet.getRow(rowCount + 1).getCell(0).getCellStyle().getDataFormatString());
	}

	@Test
	public void failedGenerationAnswersAnError() throws IOException {
		Map<String, String> form = gridForm("grid.xlsx");
		// A non-numeric row count must yield status 500, which is read with getResponseCode
		// because the body stream would throw.
		form.put("EXCEL_DATA_ROW_COUNT", "three");
		assertEquals(500, download(form).getResponseCode());
	}

	@Test
	public void concurrentDownloadsKeepTheirOwnFiles() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			// Column counts cycle through 2, 3, 4 and 5, so the last header of request i is H(1 +
			// i % 4); for example, i = 5 gives three columns and H2. A reply meant for another
			// request shows a wrong header.
			final Map<String, String> form = plainForm("grid.xlsx", 2 + i % 4, 1, 2000);
			answers.add(pool.submit(new Callable<String>() {
				public String call() throws IOException {
					Sheet sheet = open(read(download(form)), null).getSheetAt(0);
					return text(sheet, 0, sheet.getRow(0).getLastCellNum() - 1);
				}
			}));
		}
		for (int i = 0; i < 8; i++) {
			assertEquals("H" + (1 + i % 4), answers.get(i).get());
		}
		pool.shutdown();
	}
}
