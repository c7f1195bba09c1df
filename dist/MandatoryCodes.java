// Writes system/MandatoryCodes.xls, the sheet qcViewer's mandatory-field check reads, from its plain
// text form MandatoryCodes.csv (a header row, then one row per event code: primary, secondary,
// tertiary, name, and the 19 field flags 0 needed, 1 optional, 2 never).
// Usage: java -cp <POI classpath> MandatoryCodes.java MandatoryCodes.csv MandatoryCodes.xls
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class MandatoryCodes {
	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(args[0]));
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(args[1])) {
			Sheet sheet = wb.createSheet("Mandatory codes");
			for (int r = 0; r < lines.size(); r++) {
				Row row = sheet.createRow(r);
				String[] cells = lines.get(r).split(",");
				for (int c = 0; c < cells.length; c++) {
					if (r > 0 && c != 3) row.createCell(c).setCellValue(Integer.parseInt(cells[c].trim()));
					else row.createCell(c).setCellValue(cells[c].trim());
				}
			}
			wb.write(out);
		}
	}
}
