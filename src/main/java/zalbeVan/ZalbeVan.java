package zalbeVan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.ApplicationFrame;

/**
 * A simple plotting class, with the configuration driven by command-line arguments.
 */
public class ZalbeVan extends ApplicationFrame {

    /**
     * colors to use for a series of lines
     */
    private static final Color[] colorSequence = { Color.red, Color.blue, Color.green, Color.black, Color.cyan,
	    Color.magenta, Color.gray, Color.orange, Color.darkGray, Color.lightGray };

    /**
     * the dataset to display
     */
    private XYSeriesCollection dataset = new XYSeriesCollection();

    private JFreeChart chart;

    /**
     * data to be plot
     */
    private PlotData plotData = new PlotData();

    public ZalbeVan() {
        super("zalbeVan");
    }

    /**
     * Constructor, fed with the data to be plot
     * 
     * @param plotDataUnits
     *            data series to plot
     */
    public ZalbeVan(List<PlotDataUnit> plotDataUnits) throws Exception {
        this();
        this.plotData = new PlotData(plotDataUnits);
        // The dataset is filled before the chart is built around it, and the chart must exist
        // before doPlot wraps it in a panel.
        produceDataset();
        createChart();
        doPlot();
    }

    /**
     * Constructor, fed with the program arguments
     * 
     * @param args
     * @throws Exception
     */
    public ZalbeVan(String[] args) throws Exception {
        this();
        try {
            plotData = new PlotData(args);
            produceDataset();
            createChart();
            doPlot();
        } catch (RuntimeException re) {
            re.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Build the chart
     * 
     * @throws Exception
     */
    private void createChart() throws Exception {
        // create the chart...
        this.chart = ChartFactory.createXYLineChart(plotData.getTitle(), // chart title
                plotData.getXTitle(), // x axis label
                plotData.getYTitle(), // y axis label
                this.dataset, // data
                PlotOrientation.VERTICAL, // orientation
                true, // include legend
                true, // tooltips
                true // urls
                );

        // createXYLineChart builds an XYPlot, so this cast holds. Ranges are set after any log
        // axis replaces the default one, so they apply to the axis shown.
        XYPlot plot = (XYPlot) this.chart.getPlot();

        /**
         * if plotting x in log format
         */
        if (plotData.getXAxisLogarithmic()) {
            // The log axis takes its label from the same xtitle parameter used for the chart.
            plot.setDomainAxis(new LogarithmicAxis(plotData.getParameters().get("xtitle")));
        }

        /**
         * if plotting y in log format
         */
        if (plotData.getYAxisLogarithmic()) {
            plot.setRangeAxis(new LogarithmicAxis(plotData.getParameters().get("ytitle")));
        }

        if (plotData.isXRange()) {
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setLowerBound(plotData.getXRangeLow());
            domainAxis.setUpperBound(plotData.getXRangeHigh());
        }

        /**
         * Y Range setting
         */
        if (plotData.isYRange()) {
            ValueAxis rangeAxis = plot.getRangeAxis();
            rangeAxis.setLowerBound(plotData.getYRangeLow());
            rangeAxis.setUpperBound(plotData.getYRangeHigh());
        }

        XYErrorRenderer renderer = new XYErrorRenderer();
        /**
         * No error bars from the renderer; error bars are drawn as part of the series
         */
        renderer.setDrawXError(false);
        renderer.setDrawYError(false);
        renderer.setLinesVisible(plotData.getDrawLines());
        // Without points, markers are still drawn, but filled white with no outline.
        if (!plotData.getDrawPoints()) {
            renderer.setDrawOutlines(false);
            renderer.setUseFillPaint(true);
            renderer.setBaseFillPaint(Color.WHITE);
        }

        /**
         * Color the series lines
         */
        for (int ii = 0; ii < plotData.getDataSeriesCount(); ii++) {
            // Colors repeat after ten series, so series 10 is red again. The series index matches
            // the dataset index because each data unit adds exactly one series.
            renderer.setSeriesPaint(ii, colorSequence[ii % colorSequence.length]);
            renderer.setSeriesLinesVisible(ii, true);
        }

        try {
            plot.setRenderer(renderer);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Produce a JFreeChart XYSeriesCollection from the data
     * 
     * @throws Exception
     */
    private void produceDataset() throws Exception {
        for (PlotDataUnit plotDataUnit : plotData.getPlotDataUnits()) {
            if (plotData.isVerbose()) {
                System.out.println(plotDataUnit.toString());
            }
            String columnName = plotDataUnit.getLegendName();

            // Auto-sorting is off so points stay in insertion order. The error bar points below
            // share an x value with their data point and must follow it directly for the line to
            // trace the bar.
            XYSeries series = new XYSeries(columnName, false);
            /**
             * Add the data points, drawing y errors as vertical line segments within the series
             */
            for (int ii = 0; ii < plotDataUnit.size(); ii++) {
                // The x, y and error lists must hold Double values and be at least size() long.
                double xPt = plotDataUnit.getXData().get(ii).doubleValue();
                double yPt = plotDataUnit.getYData().get(ii).doubleValue();
                series.add(xPt, yPt);
                if (plotDataUnit.hasError()) {
                    double err = plotDataUnit.getEData().get(ii).doubleValue();
                    // Each point with an error becomes four: the point, then down to y-err, up to
                    // y+err, and back. E.g. y=5, err=2 adds (x,5), (x,3), (x,7), (x,5), so the
                    // joining line draws a vertical bar from 3 to 7.
                    series.add(xPt, yPt - err);
                    series.add(xPt, yPt + err);
                    series.add(xPt, yPt); // pop pen back to data point
                }
            }
            this.dataset.addSeries(series);
        }
    }

    private class QuitAction extends AbstractAction {
        public QuitAction(String text) {
            super(text);
        }

        public void actionPerformed(ActionEvent e) {
            System.out.println("shutting down zalbeVan");
            // Exit status 0 sets a user quit apart from the error exits.
            System.exit(0);
        }
    }

    /**
     * Build and show the GUI
     * 
     */
    private void doPlot() {
        /**
         * create the chart panel. this can then be used as a JComponent.
         */
        ChartPanel chartPanel = new ChartPanel(this.chart);
        chartPanel.setPreferredSize(new Dimension(800, 600));

        /**
         * add menus - just Exit
         */
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');

        Action quitAction = new QuitAction("Exit");
        JMenuItem quitItem = new JMenuItem(quitAction);
        // Ctrl+Q triggers Exit from anywhere in the frame.
        quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));

        fileMenu.add(quitItem);

        menuBar.add(fileMenu);

        // GroupLayout is bound to the content pane, and setLayout on the frame forwards there, so
        // both refer to the same container.
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(chartPanel));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(chartPanel));

        setJMenuBar(menuBar);

        // pack sizes the frame from the 800x600 preferred panel size plus the automatic gaps.
        pack();
        this.setVisible(true);
    }

    /**
     * Main routine
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        try {
            // The frame shows itself from the constructor, so the instance is not kept.
            new ZalbeVan(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
