package zalbeVan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Class to store all data relevant for plotting data files
 */
public class PlotData {
    /**
     * Test to see if the (String)filename is to be read from STDIN
     * 
     * @param filename
     * @return true or false
     */
    public static boolean isStdin(String filename) {
        // Any of these names, in any letter case, reads from standard input instead of a file.
        if (filename.equalsIgnoreCase("STDIN") || filename.equalsIgnoreCase("-")
                || filename.equalsIgnoreCase("System.in")) {
            return true;
        }
        return false;
    }

    /**
     * list of PlotDataUnits, each a data series
     */
    private List<PlotDataUnit> plotDataUnits = new ArrayList<PlotDataUnit>();
    /**
     * annotations for the plot
     */
    private Map<String, String> parameters = new HashMap<String, String>() {
        {
            // The delimiter is a regular expression for String.split. With the default, a line
            // that starts with whitespace gives an empty first field, which then counts as column
            // 0.
            put("delimitter", "\\s+");
            // A null value means the option was not given; isXRange and isYRange test for it.
            put("groupIndex", null);
            put("xRange", null);
            put("yRange", null);
        }

    };
    /**
     * plot settings
     */
    private Map<String, Boolean> settings = new HashMap<String, Boolean>() {
        {
            put("xAxisLogarithmic", false);
            put("yAxisLogarithmic", false);
            put("drawPoints", true);
            put("drawLines", true);
            put("verbose", false);
        }
    };
    /**
     * list of filenames to get data from
     */
    private List<String> dataFilenames = new ArrayList<String>();

    /**
     * The names given by the user for each data series in order plotted
     */
    private String[] legendNames;

    /**
     * Default constructor
     */
    public PlotData() {

    }

    /**
     * Programmatic constructor: use the passed in list for the series to plot
     * 
     * @param plotDataUnits
     */
    public PlotData(List<PlotDataUnit> plotDataUnits) {
        // No files are read here; the units are plotted with the data they already hold.
        this();
        this.plotDataUnits.addAll(plotDataUnits);
    }

    /**
     * Command-line driven constructor: all the configuration and data come from the arguments provided
     * 
     * @param programArguments
     * @throws Exception
     */
    public PlotData(String[] programArguments) throws Exception {
        this();
        this.readArgs(programArguments);
        this.loadData();
    }

    /**
     * Process the list of arguments provided to the program
     * 
     * @param args
     * @throws Exception
     */
    private void readArgs(String[] args) throws Exception {

        for (int ii = 0; ii < args.length; ii++) {
            String arg = args[ii];
            // A lone '-' does not match, so it falls through to the file branch and means standard
            // input. A negative number here is reported as an unknown option.
            if (arg.matches("^-.+")) {
                // Branches are tried in order and most accept any suffix, so "-hello" is help and
                // "-title" or "-t" both set the title. -nol and -nop accept only one dash.
                if (arg.matches("^-+h.*$")) {
                    printHelp();
                    throw new Exception("program exit after Help command");
                } else if (arg.matches("^-+logx$")) {
                    settings.put("xAxisLogarithmic", true);
                } else if (arg.matches("^-+logy$")) {
                    settings.put("yAxisLogarithmic", true);
                } else if (arg.matches("^-+xr.*$")) {
                    // Options taking a value consume the next argument unchecked, so the value may
                    // start with '-' (e.g. -xr -5,5). A missing value throws
                    // ArrayIndexOutOfBoundsException.
                    parameters.put("xRange", args[++ii]);
                } else if (arg.matches("^-+yr.*$")) {
                    parameters.put("yRange", args[++ii]);
                } else if (arg.matches("^-+t.*$")) {
                    parameters.put("title", args[++ii]);
                } else if (arg.matches("^-+xt.*$")) {
                    parameters.put("xtitle", args[++ii]);
                } else if (arg.matches("^-+yt.*$")) {
                    parameters.put("ytitle", args[++ii]);
                } else if (arg.matches("^-+d.*$")) {
                    parameters.put("delimitter", args[++ii]);
                } else if (arg.matches("^-+g.*$")) {
                    parameters.put("groupIndex", args[++ii]);
                } else if (arg.matches("^-+v.*$")) {
                    settings.put("verbose", true);
                } else if (arg.matches("^-+leg.*$")) {
                    ii++;
                    // Legend names are comma-separated, so a name cannot contain a comma.
                    this.legendNames = args[ii].split(",");
                } else if (arg.matches("^-nol.*$")) {
                    settings.put("drawLines", false);
                } else if (arg.matches("^-nop.*$")) {
                    settings.put("drawPoints", false);
                } else {
                    System.err.println("No match for argument " + arg);
                }
            } else {
                File file = new File(arg);
                // An argument naming an existing file is always taken as a file, even if it looks
                // like a column spec.
                if (file.exists() || isStdin(arg)) {
                    this.addDataFilename(arg);
                } else {
                    String[] vals = arg.split(",");
                    // A column spec belongs to the latest file before it. A spec before any file
                    // makes getMostRecentFilename fail.
                    PlotDataUnit plotDataUnit = new PlotDataUnit(this.getMostRecentFilename());
                    switch (vals.length) {
                        case 1: {
                            plotDataUnit.setYIndex(Integer.parseInt(vals[0]));

                        }
                            break;
                        case 2: {
                            plotDataUnit.setXIndex(Integer.parseInt(vals[0]));
                            plotDataUnit.setYIndex(Integer.parseInt(vals[1]));
                        }
                            break;
                        case 3: {
                            plotDataUnit.setXIndex(Integer.parseInt(vals[0]));
                            plotDataUnit.setYIndex(Integer.parseInt(vals[1]));
                            plotDataUnit.setEIndex(Integer.parseInt(vals[2]));
                        }
                            break;
                        default: {
                            throw new IllegalArgumentException("bad length for data column specification " + arg);
                        }
                    }
                    // Grouping is read at parse time, so -g applies only to column specs after it.
                    // In "data.dat 0,6,7 -g 4 data1.txt 0,1,3" only the second series is grouped.
                    if (this.getGroupIndex() != null) {
                        plotDataUnit.setGroupIndex(Integer.parseInt(parameters.get("groupIndex")));
                    }
                    plotDataUnits.add(plotDataUnit);
                }
            }
        }
        // Column specs need a preceding file, so the chooser only appears when no specs were
        // given, and the chosen file is then plotted as columns 0,1.
        if (this.getDataFilenames().size() == 0) {
            final JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                this.addDataFilename(fc.getSelectedFile().getAbsolutePath());
                PlotDataUnit plotDataUnit = new PlotDataUnit(this.getMostRecentFilename());
                plotDataUnit.setXIndex(0);
                plotDataUnit.setYIndex(1);
                plotDataUnits.add(plotDataUnit);
            } else {
                System.out.println("No data file given, exiting.");
                // Cancelling the chooser ends the program with status 1.
                System.exit(1);
            }
        }
        if (settings.get("verbose")) {
            System.out.println(this.toString());
        }
    }

    public void setDataFilenames(List<String> dataFilenames) {
        this.dataFilenames = dataFilenames;
    }

    public void addDataFilename(String dataFilename) {
        this.dataFilenames.add(dataFilename);
    }

    public List<String> getDataFilenames() {
        return this.dataFilenames;
    }

    /**
     * @return the last filename added
     */
    public String getMostRecentFilename() {
        // Throws IndexOutOfBoundsException when no filename has been added yet.
        return this.dataFilenames.get(this.dataFilenames.size() - 1);
    }

    @Override
    public String toString() {
        String thisString = "";
        // HashMap iteration order is unspecified, so the listing order may vary.
        for (String key : settings.keySet()) {
            thisString += "setting: " + key + " value: " + settings.get(key) + "\n";
        }
        for (String key : parameters.keySet()) {
            thisString += "parameters: " + key + " value: " + parameters.get(key) + "\n";
        }

        return thisString;
    }

    /**
     * Actually do the data loading
     * 
     * @throws Exception
     */
    private void loadData() throws Exception {
        // A missing or unreadable file stops reading the remaining files, while grouping and
        // legend naming still run on whatever was loaded.
        try {
            // A file named twice is read once, as its units all take each of its lines.
            for (String dataFilename : new LinkedHashSet<String>(this.getDataFilenames())) {
                BufferedReader buf;
                if (PlotData.isStdin(dataFilename)) {
                    buf = new BufferedReader(new InputStreamReader(System.in));
                } else {
                    buf = new BufferedReader(new FileReader(dataFilename));
                }
                String line;
                // Each line is offered to every data unit of this file, so units see rows in file
                // order.
                try {
                    while ((line = buf.readLine()) != null) {
                        this.loadDataLine(line, dataFilename);
                    }
                } finally {
                    buf.close();
                }
                if (this.isVerbose()) {
                    System.out.println(" ");
                }
            }
        } catch (FileNotFoundException e) {
            // This prints the whole filename list, not only the failing file.
            System.err.println("Data file " + this.dataFilenames + " not found!");
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Line read failure in file " + this.dataFilenames);
            e.printStackTrace();
        }

        /**
         * Split any grouped plot data units into separate ones
         */
        int nPdus = this.plotDataUnits.size();
        // Each grouped unit is replaced in place by its split units, in the order
        // splitIntoSingleGroups gives. The count grows by size-1, and ii=-1 restarts the scan at
        // index 0, so split units must not report multiple groups again or this never ends.
        for (int ii = 0; ii < nPdus; ii++) {
            PlotDataUnit plotDataUnit = this.plotDataUnits.get(ii);
            if (plotDataUnit.hasMultipleGroups()) {
                this.plotDataUnits.remove(ii);
                List<PlotDataUnit> newPlotDataUnits = plotDataUnit.splitIntoSingleGroups();

                for (PlotDataUnit newPlotDataUnit : newPlotDataUnits) {
                    this.plotDataUnits.add(ii++, newPlotDataUnit);
                }
                nPdus += newPlotDataUnits.size() - 1;
                ii = -1; // start over with the first data series again
            }
        }

        /**
         * Set the series names from the user input, rather than the autogenerated ones
         */
        if (this.legendNames != null) {
            /**
             * don't label any further than there are valid data units
             */
            int leastLength = this.plotDataUnits.size() < this.legendNames.length ? this.plotDataUnits.size()
                    : this.legendNames.length;
            // Names are applied after grouping, so they follow the split order. Extra names are
            // ignored, and units beyond the names keep their generated legend.
            for (int iname = 0; iname < leastLength; iname++) {
                this.plotDataUnits.get(iname).setLegendName(this.legendNames[iname]);
            }
        }
    }

    /**
     * Parse the data from the passed String and add it to the list
     * 
     * @param line
     * @param dataFilename
     */
    private void loadDataLine(String line, String dataFilename) {
        // split drops trailing empty fields. The delimiter is a regex, so characters like '|' or
        // '.' must be escaped.
        String[] vals = line.split(this.parameters.get("delimitter"));

        if (this.isVerbose()) {
            for (String val : vals) {
                System.out.print(val + "|");
            }
            System.out.println(" ");
        }

        /**
         * convert given array to list
         */
        List<String> data = new ArrayList<String>();
        for (String val : vals) {
            data.add(val);
        }
        for (PlotDataUnit plotDataUnit : plotDataUnits) {
            // Units match their file by the exact filename string.
            if (plotDataUnit.getParentFile().equals(dataFilename)) {
                /**
                 * this is from the data file, so pass it the file data
                 */
                plotDataUnit.addData(data);
            }
        }
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> annotations) {
        this.parameters = annotations;
    }

    public Map<String, Boolean> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Boolean> settings) {
        this.settings = settings;
    }

    public List<PlotDataUnit> getPlotDataUnits() {
        return plotDataUnits;
    }

    public void setPlotDataUnits(List<PlotDataUnit> plotDataUnits) {
        this.plotDataUnits = plotDataUnits;
    }

    /**
     * Get the number of plotDataUnits (Grouped plotDataUnits are broken into separate units first)
     * 
     * @return
     */
    public int getDataSeriesCount() {
        return plotDataUnits.size();
    }

    public boolean isXRange() {
        if (this.getParameters().get("xRange") != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isYRange() {
        if (this.getParameters().get("yRange") != null) {
            return true;
        } else {
            return false;
        }
    }

    public List<Double> getXRange() {
        return this.getRange("xRange");
    }

    public double getXRangeLow() {
        return this.getXRange().get(0);
    }

    public double getXRangeHigh() {
        return this.getXRange().get(1);
    }

    public List<Double> getYRange() {
        return this.getRange("yRange");
    }

    public double getYRangeLow() {
        return this.getYRange().get(0);
    }

    public double getYRangeHigh() {
        return this.getYRange().get(1);
    }

    private List<Double> getRange(String key) {
        List<Double> ranges = new ArrayList<Double>();
        // A range is "low,high": "0,10" gives [0.0, 10.0]. Values beyond two are ignored. Fewer
        // than two make the high getter throw, and a non-number throws NumberFormatException.
        for(String range : this.getParameters().get(key).split(",")) {
            ranges.add(Double.parseDouble(range));
        }
        return ranges;
    }

    public boolean isVerbose() {
        // Settings are unboxed, so a map passed to setSettings must hold every key used by these
        // getters.
        return settings.get("verbose");
    }

    /**
     * Get the total number of error values over all plotDataUnits that have error data
     * 
     * @return
     */
    public int getErrSeriesCount() {
        // This counts data points with an error value, not series: two units of 5 points each with
        // errors give 10.
        int count = 0;
        for (PlotDataUnit plotDataUnit : this.plotDataUnits) {
            if (plotDataUnit.hasError()) {
                count += plotDataUnit.getXData().size();
            }
        }
        return count;
    }

    public String getDelimitter() {
        return parameters.get("delimitter");
    }

    public String getGroupIndex() {
        return parameters.get("groupIndex");
    }

    public boolean getXAxisLogarithmic() {
        return settings.get("xAxisLogarithmic");
    }

    public boolean getYAxisLogarithmic() {
        return settings.get("yAxisLogarithmic");
    }

    public boolean getDrawPoints() {
        return settings.get("drawPoints");
    }

    public boolean getDrawLines() {
        return settings.get("drawLines");
    }

    public String getTitle() {
        return parameters.get("title");
    }

    public String getXTitle() {
        return parameters.get("xtitle");
    }

    public String getYTitle() {
        return parameters.get("ytitle");
    }

    /**
     * Print out the help text
     */
    public void printHelp() {
        System.out
                .println("Specify data series by column (0-based) in x,y,err comma-separated column number triplets, \n"
                        + "x.y column number pairs, or y columns.  E.g.: 0,1,2 would plot the 1st column vs the \n"
                        + "second column, using the third column as an errorbar magnitude\n"
                        + "-h[elp]\n"
                        + "-logx\n"
                        + "-logy\n"
                        + "-xr[ange]\n"
                        + "-yr[ange]\n"
                        + "-t[itle]\n"
                        + "-xt[itle]\n"
                        + "-yt[itle]\n"
                        + "-d[elimiter]\n"
                        + "-g[roupIndex]\n"
                        + "-v[erbose]\n"
                        + "-leg[endText]\n"
                        + "-nol[ines]\n"
                        + "-nop[oints]\n\n"
                        + "zalbeVan datafile plotColumnX,plotColumnY\n\n"
                        + "Simple x,y,err plot from a single file:\n\n"
                        + "    zalbeVan data1.txt 0,1,3\n\n"
                        + "A plot of x,y,err from two files:\n\n"
                        + "    zalbeVan data1.txt 0,1,3  data.dat 0,6,7\n\n"
                        + "A plot of x,y,err from two files with a grouping column:\n\n"
                        + "    zalbeVan data.dat 0,6,7 -g 4 data1.txt 0,1,3 \n\n"
                        + "The datafile must be specified with either a filename or STDIN ('-').  If no\n"
                        + "file is specified, a filechooser will appear.\n");
    }
}
