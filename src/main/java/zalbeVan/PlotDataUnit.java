package zalbeVan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One data series: the columns taken from one data file, and the points read from them
 */
public class PlotDataUnit {
    /**
     * the data file the series is read from, exactly as given ("-" for standard input)
     */
    private String parentFile;
    /**
     * 0-based column of the x values; null means the point's position in the series
     */
    private Integer xIndex;
    /**
     * 0-based column of the y values
     */
    private Integer yIndex;
    /**
     * 0-based column of the error values; null means no error bars
     */
    private Integer eIndex;
    /**
     * 0-based column that splits the series into groups; null means no grouping
     */
    private Integer groupIndex;
    /**
     * the name given by the user, or null for the generated one
     */
    private String legendName;
    /**
     * x values, one per point
     */
    private List<Double> xData = new ArrayList<Double>();
    /**
     * y values, one per point
     */
    private List<Double> yData = new ArrayList<Double>();
    /**
     * error values, one per point when an error column is set
     */
    private List<Double> eData = new ArrayList<Double>();
    /**
     * group values, one per point when a group column is set
     */
    private List<String> groups = new ArrayList<String>();

    /**
     * Constructor
     * 
     * @param parentFile
     *            the data file the series is read from
     */
    public PlotDataUnit(String parentFile) {
        this.parentFile = parentFile;
    }

    /**
     * Add one point from a row of the data file, already split into fields. A row that lacks a
     * needed column, or whose x, y or error field is not a number, adds nothing.
     * 
     * @param fields
     */
    public void addData(List<String> fields) {
        try {
            double x = this.xIndex == null ? this.size() : Double.parseDouble(fields.get(this.xIndex));
            double y = Double.parseDouble(fields.get(this.yIndex));
            double err = this.eIndex == null ? 0 : Double.parseDouble(fields.get(this.eIndex));
            String group = this.groupIndex == null ? null : fields.get(this.groupIndex);
            this.addPoint(x, y, err, group);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // a header, a blank line or a short row
        }
    }

    /**
     * Store one point
     * 
     * @param x
     * @param y
     * @param err
     *            error, kept only when an error column is set
     * @param group
     *            group value, kept only when a group column is set
     */
    private void addPoint(double x, double y, double err, String group) {
        this.xData.add(x);
        this.yData.add(y);
        if (this.hasError()) {
            this.eData.add(err);
        }
        if (this.groupIndex != null) {
            this.groups.add(group);
        }
    }

    /**
     * @return true if a group column is set and the points hold more than one group value
     */
    public boolean hasMultipleGroups() {
        return this.groupIndex != null && new HashSet<String>(this.groups).size() > 1;
    }

    /**
     * Split the series into one ungrouped series per group value, in the order the values first
     * appear
     * 
     * @return the new series
     */
    public List<PlotDataUnit> splitIntoSingleGroups() {
        Map<String, PlotDataUnit> units = new LinkedHashMap<String, PlotDataUnit>();
        for (int ii = 0; ii < this.size(); ii++) {
            String group = this.groups.get(ii);
            PlotDataUnit unit = units.get(group);
            if (unit == null) {
                unit = new PlotDataUnit(this.parentFile);
                unit.xIndex = this.xIndex;
                unit.yIndex = this.yIndex;
                unit.eIndex = this.eIndex;
                unit.setLegendName(this.getLegendName() + " " + group);
                units.put(group, unit);
            }
            unit.addPoint(this.xData.get(ii), this.yData.get(ii), this.hasError() ? this.eData.get(ii) : 0, null);
        }
        return new ArrayList<PlotDataUnit>(units.values());
    }

    /**
     * @return the number of points
     */
    public int size() {
        return this.yData.size();
    }

    /**
     * @return true if an error column is set
     */
    public boolean hasError() {
        return this.eIndex != null;
    }

    public String getParentFile() {
        return this.parentFile;
    }

    public void setXIndex(int xIndex) {
        this.xIndex = xIndex;
    }

    public void setYIndex(int yIndex) {
        this.yIndex = yIndex;
    }

    public void setEIndex(int eIndex) {
        this.eIndex = eIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public List<Double> getXData() {
        return this.xData;
    }

    public List<Double> getYData() {
        return this.yData;
    }

    public List<Double> getEData() {
        return this.eData;
    }

    /**
     * @return the columns as a spec: y, x,y or x,y,err
     */
    private String getColumnSpec() {
        String spec = (this.xIndex == null ? "" : this.xIndex + ",") + this.yIndex;
        return this.hasError() ? spec + "," + this.eIndex : spec;
    }

    /**
     * @return the name given by the user, or else the file name and the column spec
     */
    public String getLegendName() {
        return this.legendName != null ? this.legendName : this.parentFile + " " + this.getColumnSpec();
    }

    public void setLegendName(String legendName) {
        this.legendName = legendName;
    }

    @Override
    public String toString() {
        return "file: " + this.parentFile + " columns: " + this.getColumnSpec() + " group column: " + this.groupIndex
                + " legend: " + this.getLegendName() + " points: " + this.size();
    }
}
