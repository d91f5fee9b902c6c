/*
 * Binds the export settings (header and row-number flags, value and line separators, line prefix
 * and suffix, quote characters and the quoting policy) to a Swing form and to a
 * PropertiesComponent store. The form's accessors implement CustomSeparatedExtractorInterface.
 * wrapStorage exposes the store through the same interface by means of a dynamic proxy, so moving
 * settings in either direction is one CustomSeparatedExtractor.copy between two implementations.
 * Text fields show values in escaped form, and the store keeps them escaped too, so a tab
 * round-trips as backslash-t. The static mapper links each interface property to its store key and
 * default, and the static initializer fills it before any proxy can use it.
 */
package com.intellij.persistence.database.console;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.extract.CustomSeparatedExtractor;
import com.intellij.persistence.run.extract.CustomSeparatedExtractorInterface;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NonNls;

public class DataExportPropertiesComponent implements CustomSeparatedExtractorInterface {
  @NonNls public static final String PROPERTY_EXTRACT_INCLUDE_HEADER = "JdbcConsole.Extract.IncludeHeader";
  @NonNls public static final String PROPERTY_EXTRACT_INCLUDE_ROW_NUMBERS = "JdbcConsole.Extract.IncludeRowNumbers";
  @NonNls public static final String PROPERTY_EXTRACT_OPENING_QUOTE = "JdbcConsole.Extract.OpeningQuote";
  @NonNls public static final String PROPERTY_EXTRACT_CLOSING_QUOTE = "JdbcConsole.Extract.ClosingQuote";
  @NonNls public static final String PROPERTY_EXTRACT_SEPARATOR = "JdbcConsole.Extract.Separator";
  @NonNls public static final String PROPERTY_EXTRACT_LINE_SEPARATOR = "JdbcConsole.Extract.LineSeparator";
  @NonNls public static final String PROPERTY_EXTRACT_LINE_PREFIX = "JdbcConsole.Extract.LinePrefix";
  @NonNls public static final String PROPERTY_EXTRACT_LINE_SUFFIX = "JdbcConsole.Extract.LineSuffix";
  @NonNls public static final String PROPERTY_EXTRACT_QUOTE_EVERYTHING = "JdbcConsole.Extract.QuoteEverything";

  /**
   * Maps a property name (the accessor name without its get/is/set prefix) to its store key and
   * its default value. The proxy from wrapStorage finds entries only by these keys, so an
   * interface property with no entry here makes its proxy accessors throw NoSuchMethodError.
   */
  private static Map<String, Pair<String, ?>> ourPropertyMapper;

  private JPanel myPanel;
  private JCheckBox myIncludeHeaderCheckBox;
  private JCheckBox myIncludeRowNumberCheckBox;
  private JTextField myValueSeparatorTextField;
  private JTextField myLineSeparatorTextField;
  private JTextField myOpenQuoteTextField;
  private JTextField myCloseQuoteTextField;
  private JBRadioButton myQuoteAlwaysRadioButton;
  private JBRadioButton myQuoteAsNeededRadioButton;
  private JTextField myLinePrefixTextField;
  private JTextField myLineSuffixTextField;

  static {
    // Defaults come from a freshly built extractor, so a key missing from the store reads back as
    // that extractor's initial value. Boolean defaults are boxed here, and the proxy later casts
    // them back according to the accessor prefix.
    final CustomSeparatedExtractor defaults = new CustomSeparatedExtractor(new ExternalObjectConverter());
    ourPropertyMapper = new LinkedHashMap<String, Pair<String, ?>>();
    ourPropertyMapper.put("includeColumnNames", Pair.create(PROPERTY_EXTRACT_INCLUDE_HEADER, defaults.isIncludeColumnNames()));
    ourPropertyMapper.put("includeRowNumbers", Pair.create(PROPERTY_EXTRACT_INCLUDE_ROW_NUMBERS, defaults.isIncludeRowNumbers()));
    ourPropertyMapper.put("openingQuote", Pair.create(PROPERTY_EXTRACT_OPENING_QUOTE, defaults.getOpeningQuote()));
    ourPropertyMapper.put("closingQuote", Pair.create(PROPERTY_EXTRACT_CLOSING_QUOTE, defaults.getClosingQuote()));
    ourPropertyMapper.put("valueSeparator", Pair.create(PROPERTY_EXTRACT_SEPARATOR, defaults.getValueSeparator()));
    ourPropertyMapper.put("lineSeparator", Pair.create(PROPERTY_EXTRACT_LINE_SEPARATOR, defaults.getLineSeparator()));
    ourPropertyMapper.put("linePrefix", Pair.create(PROPERTY_EXTRACT_LINE_PREFIX, defaults.getLinePrefix()));
    ourPropertyMapper.put("lineSuffix", Pair.create(PROPERTY_EXTRACT_LINE_SUFFIX, defaults.getLineSuffix()));
    ourPropertyMapper.put("alwaysQuote", Pair.create(PROPERTY_EXTRACT_QUOTE_EVERYTHING, defaults.isAlwaysQuote()));
  }

  public DataExportPropertiesComponent() {
    // Builds the widget tree and assigns the my* widget fields, which every accessor below
    // dereferences.
    $$$setupUI$$$();
  }

  /**
   * Loads saved settings into an extractor. An extractor that implements the full interface gets
   * every mapped property copied from the store. Any other extractor gets only the header and
   * row-number flags.
   */
  public static void restoreExporterProperties(DefaultValuesExtractor valuesExtractor, PropertiesComponent storage) {
    if (valuesExtractor instanceof CustomSeparatedExtractorInterface) {
      ((CustomSeparatedExtractorInterface)valuesExtractor).copyFrom(wrapStorage(storage));
    } else {
      // Each flag keeps the extractor's current value when the store has no entry for its key.
      valuesExtractor.setIncludeColumnNames(getBoolean(storage, PROPERTY_EXTRACT_INCLUDE_HEADER, valuesExtractor.isIncludeColumnNames()));
      valuesExtractor.setIncludeRowNumbers(getBoolean(storage, PROPERTY_EXTRACT_INCLUDE_ROW_NUMBERS, valuesExtractor.isIncludeRowNumbers()));
    }
  }

  private static void storeStringValue(PropertiesComponent storage, String propName, String value) {
    // Escapes before saving, so a value holding a newline or tab is kept as a printable sequence,
    // and getString undoes this on read. Booleans also pass through here as "true" or "false",
    // which need no escaping.
    storage.setValue(propName, StringUtil.escapeStringCharacters(value));
  }

  private static String getString(PropertiesComponent storage, String propName, String def) {
    // An unset key yields the default unchanged, without unescaping. A set key is unescaped,
    // mirroring storeStringValue.
    return storage.isValueSet(propName)? StringUtil.unescapeStringCharacters(storage.getValue(propName)) : def;
  }

  private static boolean getBoolean(PropertiesComponent storage, String name, boolean def) {
    // isTrueValue is consulted only when the key exists, so with a default of true an absent key
    // gives true while a stored "false" gives false.
    return storage.isValueSet(name) ? storage.isTrueValue(name) : def;
  }

  private static void setValue(JTextField field, String value) {
    // The field holds the escaped form and getValue reverses it, so backslash-n typed by the user
    // is read back as a newline.
    field.setText(StringUtil.escapeStringCharacters(value));
  }
  private static String getValue(JTextField field) {
    return StringUtil.unescapeStringCharacters(field.getText());
  }

  /**
   * Each call makes a new proxy whose only state is the captured storage. Every getter reads the
   * store at call time, and every setter writes to it immediately.
   */
  public static CustomSeparatedExtractorInterface wrapStorage(final PropertiesComponent storage) {
    return (CustomSeparatedExtractorInterface)Proxy.newProxyInstance(
        DataExportPropertiesComponent.class.getClassLoader(),
        new Class[]{CustomSeparatedExtractorInterface.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString run on the handler object itself instead of being
            // mapped to stored properties.
            if (Object.class.equals(method.getDeclaringClass())) {
              return method.invoke(this, args);
            } else if ("copyFrom".equals(method.getName())) {
              // The proxy is the copy target, so copy ends up calling its setters and therefore
              // writing to the store; storeProperties relies on this direction.
              CustomSeparatedExtractor.copy((CustomSeparatedExtractorInterface)args[0], (CustomSeparatedExtractorInterface)proxy);
              return null;
            }
            else {
              // getValueSeparator and setValueSeparator both reduce to "valueSeparator", so a
              // getter and its setter share one map entry and one store key.
              final Pair<String, ?> pair = ourPropertyMapper.get(StringUtil.getPropertyName(method.getName()));
              if (pair != null) {
                if (args == null || args.length == 0) {
                  // A call with no arguments is a getter. An "is" prefix marks a boolean property
                  // and anything else a string property, which decides how the default is cast.
                  if (method.getName().startsWith("is")) {
                    return getBoolean(storage, pair.first, (Boolean)pair.second);
                  }
                  else {
                    return getString(storage, pair.first, (String)pair.second);
                  }
                } else if (args.length == 1) {
                  // Setters store any argument as text, so setAlwaysQuote(true) saves "true",
                  // which getBoolean later reads through isTrueValue.
                  storeStringValue(storage, pair.first, String.valueOf(args[0]));
                  return null;
                }
              }
            }
            // Reached for a name without a map entry, or for a mapped name called with two or more
            // arguments.
            throw new NoSuchMethodError(method.toString());
          }
        }
    );
  }

  public void restoreProperties(PropertiesComponent storage) {
    // The proxy over the store is the source and this form the target, so the fields end up
    // showing the saved values, or the mapper defaults where nothing is saved.
    copyFrom(wrapStorage(storage));
  }

  public void storeProperties(PropertiesComponent storage) {
    // The opposite direction: this form is the source, so every current field value is written to
    // the store.
    wrapStorage(storage).copyFrom(this);
  }

  public void reset(CustomSeparatedExtractorInterface source) {
    // Fills the form from any other implementation, such as a live extractor, without touching the
    // store.
    copyFrom(source);
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public boolean isIncludeColumnNames() {
    return myIncludeHeaderCheckBox.isSelected();
  }

  public void setIncludeColumnNames(boolean value) {
    myIncludeHeaderCheckBox.setSelected(value);
  }

  public boolean isIncludeRowNumbers() {
    return myIncludeRowNumberCheckBox.isSelected();
  }

  public void setIncludeRowNumbers(boolean value) {
    myIncludeRowNumberCheckBox.setSelected(value);
  }

  public String getValueSeparator() {
    return getValue(myValueSeparatorTextField);
  }

  public void setValueSeparator(String value) {
    setValue(myValueSeparatorTextField, value);
  }

  public String getLineSeparator() {
    return getValue(myLineSeparatorTextField);
  }

  public void setLineSeparator(String value) {
    setValue(myLineSeparatorTextField, value);
  }

  public String getLinePrefix() {
    return getValue(myLinePrefixTextField);
  }

  public void setLinePrefix(String value) {
    setValue(myLinePrefixTextField, value);
  }

  public String getLineSuffix() {
    return getValue(myLineSuffixTextField);
  }
  public void setLineSuffix(String value) {
    setValue(myLineSuffixTextField, value);
  }

  public String getOpeningQuote() {
    return getValue(myOpenQuoteTextField);
  }

  public void setOpeningQuote(String value) {
    setValue(myOpenQuoteTextField, value);
  }

  public String getClosingQuote() {
    return getValue(myCloseQuoteTextField);
  }

  public void setClosingQuote(String value) {
    setValue(myCloseQuoteTextField, value);
  }

  public boolean isAlwaysQuote() {
    return myQuoteAlwaysRadioButton.isSelected();
  }

  public void setAlwaysQuote(boolean  value) {
    // Setting both buttons makes false select "As needed" explicitly. The two buttons also share
    // the ButtonGroup created at the end of the UI setup.
    myQuoteAlwaysRadioButton.setSelected(value);
    myQuoteAsNeededRadioButton.setSelected(!value);
  }

  public void copyFrom(CustomSeparatedExtractorInterface source) {
    // copy reads the source and writes through the setters here, so the text fields receive their
    // values through setValue and show them escaped.
    CustomSeparatedExtractor.copy(source, this);
  }

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    final JPanel panel;
    panel = new JPanel();
    myPanel = panel;
    // The grid has nine rows by four columns. Row 0 holds the General title and rows 1 and 2 the
    // two checkboxes. Row 3 holds the separated-values title. Rows 4 to 7 each pair a label in
    // column 0 with inputs in column 3. Row 8 holds a spacer that takes up spare height.
    panel.setLayout(new GridLayoutManager(9, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel quotationLabel;
    quotationLabel = new JLabel();
    $$$loadLabelText$$$(quotationLabel, ResourceBundle.getBundle("messages/DatabaseBundle").getString("jdbc.console.property.export.quotation"));
    panel.add(quotationLabel, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JLabel quotationPolicyLabel;
    quotationPolicyLabel = new JLabel();
    quotationPolicyLabel.setText("String quotation policy");
    panel.add(quotationPolicyLabel, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel quotePanel;
    quotePanel = new JPanel();
    quotePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(quotePanel, new GridConstraints(6, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
    final JTextField openQuoteField;
    openQuoteField = new JTextField();
    myOpenQuoteTextField = openQuoteField;
    openQuoteField.setColumns(4);
    quotePanel.add(openQuoteField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JTextField closeQuoteField;
    closeQuoteField = new JTextField();
    myCloseQuoteTextField = closeQuoteField;
    closeQuoteField.setColumns(4);
    quotePanel.add(closeQuoteField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final Spacer spacer;
    spacer = new Spacer();
    panel.add(spacer, new GridConstraints(8, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
    final JCheckBox includeHeaderCheckBox;
    includeHeaderCheckBox = new JCheckBox();
    myIncludeHeaderCheckBox = includeHeaderCheckBox;
    $$$loadButtonText$$$(includeHeaderCheckBox, ResourceBundle.getBundle("messages/DatabaseBundle").getString("jdbc.console.property.export.header"));
    panel.add(includeHeaderCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox includeRowNumberCheckBox;
    includeRowNumberCheckBox = new JCheckBox();
    myIncludeRowNumberCheckBox = includeRowNumberCheckBox;
    $$$loadButtonText$$$(includeRowNumberCheckBox, ResourceBundle.getBundle("messages/DatabaseBundle").getString("jdbc.console.property.export.rownumber"));
    panel.add(includeRowNumberCheckBox, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final TitledSeparator customSeparator;
    customSeparator = new TitledSeparator();
    customSeparator.setText("Custom Separated Values");
    panel.add(customSeparator, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 6, 0, null, null, null));
    final TitledSeparator generalSeparator;
    generalSeparator = new TitledSeparator();
    generalSeparator.setText("General");
    panel.add(generalSeparator, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 6, 0, null, null, null));
    final JLabel separatorLabel;
    separatorLabel = new JLabel();
    separatorLabel.setText("Value / line separator");
    separatorLabel.setDisplayedMnemonic('S');
    // Index 13 is the s of "separator" in "Value / line separator", so that letter is underlined
    // for the S mnemonic.
    separatorLabel.setDisplayedMnemonicIndex(13);
    panel.add(separatorLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JLabel prefixSuffixLabel;
    prefixSuffixLabel = new JLabel();
    prefixSuffixLabel.setText("Line prefix / suffix");
    prefixSuffixLabel.setDisplayedMnemonic('P');
    // Index 5 is the p of "prefix" in "Line prefix / suffix".
    prefixSuffixLabel.setDisplayedMnemonicIndex(5);
    panel.add(prefixSuffixLabel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel separatorPanel;
    separatorPanel = new JPanel();
    separatorPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(separatorPanel, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
    final JTextField valueSeparatorField;
    valueSeparatorField = new JTextField();
    myValueSeparatorTextField = valueSeparatorField;
    valueSeparatorField.setColumns(4);
    separatorPanel.add(valueSeparatorField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JTextField lineSeparatorField;
    lineSeparatorField = new JTextField();
    myLineSeparatorTextField = lineSeparatorField;
    lineSeparatorField.setColumns(4);
    separatorPanel.add(lineSeparatorField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel prefixSuffixPanel;
    prefixSuffixPanel = new JPanel();
    prefixSuffixPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(prefixSuffixPanel, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
    final JTextField linePrefixField;
    linePrefixField = new JTextField();
    myLinePrefixTextField = linePrefixField;
    linePrefixField.setColumns(4);
    prefixSuffixPanel.add(linePrefixField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JTextField lineSuffixField;
    lineSuffixField = new JTextField();
    myLineSuffixTextField = lineSuffixField;
    lineSuffixField.setColumns(4);
    prefixSuffixPanel.add(lineSuffixField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel quotePolicyPanel;
    quotePolicyPanel = new JPanel();
    quotePolicyPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(quotePolicyPanel, new GridConstraints(7, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
    final JBRadioButton alwaysButton;
    alwaysButton = new JBRadioButton();
    myQuoteAlwaysRadioButton = alwaysButton;
    alwaysButton.setText("Always");
    alwaysButton.setMnemonic('A');
    alwaysButton.setDisplayedMnemonicIndex(0);
    quotePolicyPanel.add(alwaysButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JBRadioButton asNeededButton;
    asNeededButton = new JBRadioButton();
    myQuoteAsNeededRadioButton = asNeededButton;
    asNeededButton.setText("As needed");
    asNeededButton.setMnemonic('N');
    // Index 3 is the n of "needed" in "As needed".
    asNeededButton.setDisplayedMnemonicIndex(3);
    quotePolicyPanel.add(asNeededButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    quotationLabel.setLabelFor(openQuoteField);
    quotationPolicyLabel.setLabelFor(openQuoteField);
    separatorLabel.setLabelFor(valueSeparatorField);
    prefixSuffixLabel.setLabelFor(linePrefixField);
    final ButtonGroup quoteGroup;
    // Grouping makes the two quoting choices mutually exclusive when the user clicks them.
    quoteGroup = new ButtonGroup();
    quoteGroup.add(alwaysButton);
    quoteGroup.add(asNeededButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getComponent.
    return myPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Turns a bundle string with & markers into label text plus a mnemonic. The first & followed
    // by another character marks that character, "&&" gives a literal &, and a trailing & is
    // dropped. For example, "Include &header" becomes "Include header" with mnemonic h at index 8.
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker sets the mnemonic; later markers are removed without effect.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken from the output built so far, so & characters removed earlier do
          // not shift it.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Parses the text the same way as loadLabelText but for buttons, using setMnemonic in place of
    // setDisplayedMnemonic.
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
