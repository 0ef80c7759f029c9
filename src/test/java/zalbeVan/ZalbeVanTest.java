/*
 * Each test writes data files into a temporary folder, builds a ZalbeVan frame from command-line
 * arguments, then reads the series keys, values, axes and renderer flags from the ChartPanel that
 * is the frame's first content component. Standard output and error go to in-memory buffers before
 * each test. After each test they are restored together with standard input, and the frame is
 * disposed. Tests that only check argument parsing build PlotData directly, and the last test
 * hands the frame a PlotDataUnit built in code, with no file involved.
 */
package zalbeVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of the program as main does, under a display, and reads the chart it shows
 */
public class ZalbeVanTest {
    /**
     * A fresh folder is made for each test and deleted after it, so tests can reuse file names;
     * within one test a name can be created only once, since newFile refuses an existing file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * the frame of the current test, disposed after it
     */
    private ZalbeVan frame;

    /**
     * captured standard output and error
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The real streams are read when the test object is built, before capture replaces them, so
     * restore can put them back; JUnit builds a new object for each test method.
     */
    private PrintStream oldOut = System.out;
    private PrintStream oldErr = System.err;
    private InputStream oldIn = System.in;

    @Before
    public void capture() {
        System.setOut(new PrintStream(this.out, true));
        System.setErr(new PrintStream(this.err, true));
    }

    @After
    public void restore() {
        System.setOut(this.oldOut);
        System.setErr(this.oldErr);
        // Standard input is restored as well, because the standard-input test replaces it.
        System.setIn(this.oldIn);
        if (this.frame != null) {
            // Disposing keeps frames from piling up; the chooser test scans every showing window,
            // and a leftover frame would be scanned too.
            this.frame.dispose();
        }
    }

    /**
     * Write a data file in the temporary folder
     */
    private String file(String name, String text) throws Exception {
        File file = this.folder.newFile(name);
        Files.writeString(file.toPath(), text);
        // The path is returned as given, because generated legend names embed it and expected keys
        // are built from it.
        return file.getPath();
    }

    /**
     * Start the program with these arguments and return the plot it shows
     */
    private XYPlot plot(String... args) throws Exception {
        // Stored so restore disposes it; a test that calls plot twice must dispose the first frame
        // itself, since this field is overwritten.
        this.frame = new ZalbeVan(args);
        return this.chart().getXYPlot();
    }

    /**
     * @return the chart the frame shows
     */
    private JFreeChart chart() {
        // The cast requires the chart panel to be component 0 of the content pane.
        return ((ChartPanel) this.frame.getContentPane().getComponent(0)).getChart();
    }

    /**
     * @return the series names of the plot
     */
    private static String[] keys(XYPlot plot) {
        XYDataset dataset = plot.getDataset();
        String[] keys = new String[dataset.getSeriesCount()];
        for (int ii = 0; ii < keys.length; ii++) {
            keys[ii] = (String) dataset.getSeriesKey(ii);
        }
        return keys;
    }

    /**
     * @return the x or y values of one series, as "x1 x2 ..."
     */
    private static String values(XYPlot plot, int series, boolean x) {
        String values = "";
        for (int ii = 0; ii < plot.getDataset().getItemCount(series); ii++) {
            // Doubles print as "2.0", so expected strings use that form; a series with no items
            // gives an empty string.
            values += (x ? plot.getDataset().getXValue(series, ii) : plot.getDataset().getYValue(series, ii)) + " ";
        }
        return values.trim();
    }

    @Test
    public void errorColumnDrawsBarsAndSkipsRowsThatAreNotNumbers() throws Exception {
        // The header fails to parse, "3" lacks column 1 and "six" is not a number, so only
        // (1,2,0.5) and (2,4,1) remain.
        String data = this.file("data.txt", "# x y err\n1 2 0.5\n\n2 4 1\n3\n3 six 1\n");
        XYPlot plot = this.plot(data, "0,1,2");
        assertArrayEquals(new String[] { data + " 0,1,2" }, keys(plot));
        // Each point shows up as four items at the same x: y, y minus error, y plus error, then y
        // again; for the first point that is 2, 1.5, 2.5 and 2.
        assertEquals("2.0 1.5 2.5 2.0 4.0 3.0 5.0 4.0", values(plot, 0, false));
        assertEquals("1.0 1.0 1.0 1.0 2.0 2.0 2.0 2.0", values(plot, 0, true));
    }

    @Test
    public void xyAndYOnlySpecsTakeXFromColumnOrPosition() throws Exception {
        String data = this.file("data.txt", "5 7\n6 8\n");
        XYPlot plot = this.plot(data, "0,1", "1");
        // A spec with no x column is named by its y column alone, so the second key ends in " 1".
        assertArrayEquals(new String[] { data + " 0,1", data + " 1" }, keys(plot));
        assertEquals("5.0 6.0", values(plot, 0, true));
        // Without an x column, x is the point's position: 0 for the first row and 1 for the
        // second.
        assertEquals("0.0 1.0", values(plot, 1, true));
        assertEquals("7.0 8.0", values(plot, 1, false));
    }

    @Test
    public void severalFilesAndSpecsEachMakeASeries() throws Exception {
        String first = this.file("a.txt", "1 2 3\n");
        String second = this.file("b.txt", "4 5 6\n");
        // Each spec uses the file named before it, the same file may appear twice, and series
        // follow argument order.
        XYPlot plot = this.plot(first, "0,1", second, "0,1", first, "0,2");
        assertArrayEquals(new String[] { first + " 0,1", second + " 0,1", first + " 0,2" }, keys(plot));
        assertEquals("2.0", values(plot, 0, false));
        assertEquals("3.0", values(plot, 2, false));
    }

    @Test
    public void groupColumnSplitsOnlyTheSeriesAfterIt() throws Exception {
        String first = this.file("a.txt", "1 2 A\n2 3 B\n");
        String second = this.file("b.txt", "1 2 A\n2 3 B\n3 4 A\n");
        XYPlot plot = this.plot(first, "0,1", "-g", "2", second, "0,1");
        // The group option covers only b.txt, which splits into A then B in order of first
        // appearance, with the group value appended to the legend; a.txt keeps its third column
        // unused.
        assertArrayEquals(new String[] { first + " 0,1", second + " 0,1 A", second + " 0,1 B" }, keys(plot));
        // Group A holds rows 1 and 3 of b.txt, so its y values are 2 and 4.
        assertEquals("2.0 4.0", values(plot, 1, false));
        assertEquals("3.0", values(plot, 2, false));
    }

    @Test
    public void legendNamesReplaceTheGeneratedOnes() throws Exception {
        String data = this.file("data.txt", "1 2 3\n");
        // The comma list names the series in order, replacing names built from file and columns.
        assertArrayEquals(new String[] { "a", "b" }, keys(this.plot("-leg", "a,b", data, "0,1", "0,2")));
    }

    @Test
    public void rangesAndTitlesSetTheAxes() throws Exception {
        String data = this.file("data.txt", "1 2\n2 3\n");
        // Each range is given as "low,high", and each title is the value of its option.
        XYPlot plot = this.plot("-xr", "-5,5", "-yr", "0,10", "-t", "T", "-xt", "X", "-yt", "Y", data, "0,1");
        ValueAxis domain = plot.getDomainAxis();
        assertEquals(-5, domain.getLowerBound(), 0);
        assertEquals(5, domain.getUpperBound(), 0);
        assertEquals(10, plot.getRangeAxis().getUpperBound(), 0);
        assertEquals("T", this.chart().getTitle().getText());
        assertEquals("X", domain.getLabel());
        assertEquals("Y", plot.getRangeAxis().getLabel());
    }

    @Test
    public void logOptionsMakeLogarithmicAxes() throws Exception {
        String data = this.file("data.txt", "1 2\n10 30\n");
        // Both axes become logarithmic and keep the ranges given.
        XYPlot plot = this.plot("-logx", "-logy", "-xr", "2,5", "-yr", "1,50", data, "0,1");
        assertTrue(plot.getDomainAxis() instanceof LogarithmicAxis);
        assertTrue(plot.getRangeAxis() instanceof LogarithmicAxis);
        assertEquals(2, plot.getDomainAxis().getLowerBound(), 0);
        assertEquals(50, plot.getRangeAxis().getUpperBound(), 0);
    }

    @Test
    public void delimiterSplitsTheRows() throws Exception {
        String data = this.file("data.csv", "1,2\n2,3\n");
        assertEquals("2.0 3.0", values(this.plot("-d", ",", data, "0,1"), 0, false));
    }

    @Test
    public void noLinesAndNoPointsChangeTheRenderer() throws Exception {
        String data = this.file("data.txt", "1 2\n2 3\n");
        XYErrorRenderer renderer = (XYErrorRenderer) this.plot(data, "0,1").getRenderer();
        assertTrue(renderer.getItemLineVisible(0, 0));
        assertTrue(renderer.getDrawOutlines());
        // Disposed here because the next plot call overwrites the field, and restore would only
        // dispose the second frame.
        this.frame.dispose();
        renderer = (XYErrorRenderer) this.plot("-nol", "-nop", data, "0,1").getRenderer();
        assertFalse(renderer.getItemLineVisible(0, 0));
        assertFalse(renderer.getDrawOutlines());
        // With lines and outlines off, points are expected to be drawn with fill paint.
        assertTrue(renderer.getUseFillPaint());
    }

    @Test
    public void dashReadsStandardInput() throws Exception {
        // Input is replaced before the frame is built, because "-" is read during construction;
        // the legend keeps the dash as the file name.
        System.setIn(new ByteArrayInputStream("1 2\n2 5\n".getBytes()));
        XYPlot plot = this.plot("-", "0,1");
        assertArrayEquals(new String[] { "- 0,1" }, keys(plot));
        assertEquals("2.0 5.0", values(plot, 0, false));
    }

    @Test
    public void verboseHelpAndUnknownOptionsPrint() throws Exception {
        String data = this.file("data.txt", "1 2\n");
        this.plot("-v", "-zz", data, "0,1");
        // Verbose mode prints each setting and each series, including the point count.
        assertTrue(this.out.toString().contains("setting: verbose value: true"));
        assertTrue(this.out.toString().contains("points: 1"));
        // An unknown option is reported on standard error, and the plot is still built.
        assertTrue(this.err.toString().contains("No match for argument -zz"));
        try {
            // Help is expected to throw an exception with this message rather than return, after
            // printing option usage to standard output.
            new PlotData(new String[] { "-help" });
            fail("help must end the program");
        } catch (Exception e) {
            assertEquals("program exit after Help command", e.getMessage());
        }
        assertTrue(this.out.toString().contains("-nop[oints]"));
    }

    @Test
    public void badColumnSpecsAreRefused() throws Exception {
        try {
            // A spec with no file before it is expected to fail with an index error.
            new PlotData(new String[] { "0,1" });
            fail("a spec needs a file before it");
        } catch (IndexOutOfBoundsException e) {
            // expected
        }
        try {
            // A four-column spec is refused, and the message names it.
            new PlotData(new String[] { this.file("data.txt", "1 2 3 4\n"), "0,1,2,3" });
            fail("a spec has at most three columns");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("0,1,2,3"));
        }
    }

    @Test
    public void withoutAFileTheChooserPicksOne() throws Exception {
        String data = this.file("data.txt", "1 2\n");
        // With no file given, PlotData opens a file chooser and blocks until a file is picked, so
        // it is built on another thread.
        FutureTask<PlotData> task = new FutureTask<PlotData>(() -> new PlotData(new String[] { "-v" }));
        new Thread(task).start();
        JFileChooser chooser = null;
        // Polls up to 100 times, 100 ms apart, for a showing window that contains a chooser.
        for (int ii = 0; ii < 100 && chooser == null; ii++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (chooser == null && window.isShowing()) {
                    chooser = findChooser(window);
                }
            }
        }
        final JFileChooser shown = chooser;
        // The chooser is driven on the event thread, and invokeAndWait returns only after the
        // selection has been approved.
        SwingUtilities.invokeAndWait(() -> {
            shown.setSelectedFile(new File(data));
            shown.approveSelection();
        });
        // get waits for the constructor to finish; the picked file is recorded as an absolute
        // path.
        assertEquals(Arrays.asList(new File(data).getAbsolutePath()), task.get().getDataFilenames());
        assertEquals("[2.0]", task.get().getPlotDataUnits().get(0).getYData().toString());
        // Verbose mode is expected to echo the row read, with each field followed by "|".
        assertTrue(this.out.toString().contains("1|2|"));
    }

    /**
     * @return the file chooser inside this container, or null
     */
    private static JFileChooser findChooser(Container container) {
        JFileChooser found = null;
        // A chooser that is a direct child is returned at once, even if an earlier sibling
        // container held one. Otherwise the first chooser found by a depth-first search of nested
        // containers is kept.
        for (Component component : container.getComponents()) {
            if (component instanceof JFileChooser) {
                return (JFileChooser) component;
            } else if (found == null && component instanceof Container) {
                found = findChooser((Container) component);
            }
        }
        return found;
    }

    @Test
    public void unitsBuiltInCodeArePlotted() throws Exception {
        // Units built in code are filled through addData, with each row given as a list of fields.
        PlotDataUnit unit = new PlotDataUnit("code");
        unit.setXIndex(0);
        unit.setYIndex(1);
        unit.addData(Arrays.asList("1", "3"));
        unit.addData(Arrays.asList("2", "4"));
        unit.setLegendName("built");
        // The frame can be built straight from units, with no arguments or files.
        this.frame = new ZalbeVan(Arrays.asList(unit));
        XYPlot plot = this.chart().getXYPlot();
        assertArrayEquals(new String[] { "built" }, keys(plot));
        assertEquals("3.0 4.0", values(plot, 0, false));
    }
}
