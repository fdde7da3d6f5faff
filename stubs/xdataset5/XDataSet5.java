/*
 * Stand-in for the grid vendor's xdataset5 library, which no registry serves.
 * Only the members that this project calls: it holds named data sets of text cells and
 * writes them, with the error code and message, to the response as JSON in UTF-8.
 */
package xdataset5;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import xdataset5.exception.XDataException;

public class XDataSet5 {
	private HttpServletResponse response = null;
	private String errorCode = "0";
	private String errorMessage = "";
	private final Map<String, String[]> columnNamesMap = new LinkedHashMap<String, String[]>();
	private final Map<String, List<String[]>> rowsMap = new LinkedHashMap<String, List<String[]>>();

	public XDataSet5() {
	}

	public void setHttpResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setDataSetName(String dataSetName) {
		if (!rowsMap.containsKey(dataSetName)) {
			columnNamesMap.put(dataSetName, new String[0]);
			rowsMap.put(dataSetName, new ArrayList<String[]>());
		}
	}

	public void setColumnNames(String dataSetName, String[] columnNames) {
		setDataSetName(dataSetName);
		columnNamesMap.put(dataSetName, columnNames.clone());
	}

	public void setData(String dataSetName, int column, int row, String value) throws XDataException {
		List<String[]> rows = rowsMap.get(dataSetName);
		if (rows == null) {
			throw new XDataException("Unknown data set [" + dataSetName + "]");
		}
		int columnCount = columnNamesMap.get(dataSetName).length;
		if (column < 0 || column >= columnCount) {
			throw new XDataException("Column index " + column + " outside data set [" + dataSetName + "] of " + columnCount + " columns");
		}
		while (rows.size() <= row) {
			String[] emptyRow = new String[columnCount];
			Arrays.fill(emptyRow, "");
			rows.add(emptyRow);
		}
		rows.get(row)[column] = value;
	}

	public void setErrorMessage(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@SuppressWarnings("unchecked")
	public void returnData() throws IOException {
		JSONArray dataSets = new JSONArray();
		for (Map.Entry<String, List<String[]>> entry : rowsMap.entrySet()) {
			JSONObject dataSet = new JSONObject();
			JSONArray rows = new JSONArray();
			for (String[] row : entry.getValue()) {
				rows.add(toJSONArray(row));
			}
			dataSet.put("name", entry.getKey());
			dataSet.put("columns", toJSONArray(columnNamesMap.get(entry.getKey())));
			dataSet.put("rows", rows);
			dataSets.add(dataSet);
		}
		JSONObject result = new JSONObject();
		result.put("errorCode", errorCode);
		result.put("errorMessage", errorMessage);
		result.put("dataSets", dataSets);

		response.setContentType("application/json; charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(result.toJSONString());
		writer.close();
	}

	@SuppressWarnings("unchecked")
	private static JSONArray toJSONArray(String[] values) {
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(values));
		return array;
	}
}
