/*
 * A settings page with one table row per persistence unit of a facet: a read-only unit column, and
 * a value column edited through a combo box. Subclasses supply the combo contents, the value
 * rendering, the column title, and how a value is read from and written to a unit. reset and apply
 * both rebuild the rows from the stored values through reinitInfos, so the table stays empty until
 * one of them runs. Edits change only the row objects until apply writes them back for units that
 * are still valid. isModified compares each row with the value currently stored for its unit.
 */
package com.intellij.persistence.util;

import com.intellij.ide.TypePresentationService;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.PersistenceMessages;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.xml.ElementPresentationManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UnitSettingMapConfigurable<F extends PersistenceFacet,  T> implements Configurable {
  @SuppressWarnings({"ConstantConditions"})
  private static class Info<T> {
    final PersistencePackage unit;
    final String unitName;
    final Icon unitIcon;

    T value;

    public Info(final PersistencePackage unit, final String unitName, final T value) {
      this.unit = unit;
      this.unitIcon = ElementPresentationManager.getIcon(unit);
      this.unitName = unitName;
      this.value = value;
    }

    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final Info info = (Info)o;

      // Because equals and hashCode include the mutable value, editing a row changes its hash. The
      // fields unit and unitName are dereferenced directly, so both must be non-null.
      if (value != null ? !value.equals(info.value) : info.value != null) return false;
      if (!unit.equals(info.unit)) return false;
      if (!unitName.equals(info.unitName)) return false;

      return true;
    }

    public int hashCode() {
      int result = unit.hashCode();
      result = 31 * result + unitName.hashCode();
      // A null value adds 0. The other fields are combined with the usual 31 multiplier.
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
  }

  protected final F myFacet;

  protected final TableView<Info<T>> myView;
  private final JPanel myPanel;

  public UnitSettingMapConfigurable(final F facet) {
    myFacet = facet;

    // Draws the row's icon and name instead of a text conversion. This works only because the
    // first column's valueOf returns the Info itself.
    final DefaultTableCellRenderer unitRenderer = new DefaultTableCellRenderer() {
      protected void setValue(final Object value) {
        final Info info = (Info) value;
        setIcon(info.unitIcon);
        setText(info.unitName);
      }
    };

    final MyItemRenderer itemRenderer = new MyItemRenderer();
    // The editor and the renderer each get their own combo box from createComboBox, so both
    // receive the subclass configuration. A click count of 1 starts editing on a single click.
    final DefaultCellEditor itemEditor = new DefaultCellEditor(createComboBox());
    itemEditor.setClickCountToStart(1);

    // The first column's title is the presentable name of the facet's unit class.
    final ListTableModel<Info<T>> tableModel = new ListTableModel<Info<T>>(
      new ColumnInfo<Info, Info>(
        TypePresentationService.getService().getTypePresentableName(myFacet.getPersistenceUnitClass())
        ) {
        public TableCellRenderer getRenderer(final Info info) {
          return unitRenderer;
        }

        public boolean isCellEditable(final Info info) {
          return false;
        }

        @Override
        public Info valueOf(final Info info) {
          return info;
        }
      },

      new ColumnInfo<Info<T>, T>(getValueColumnName()) {
        public T valueOf(final Info<T> info) {
          return info.value;
        }

        @Override
        public boolean isCellEditable(final Info info) {
          return true;
        }

        @Override
        public TableCellRenderer getRenderer(final Info info) {
          return itemRenderer;
        }

        @Override
        public TableCellEditor getEditor(final Info info) {
          return itemEditor;
        }

        @Override
        public void setValue(final Info<T> info, final T value) {
          // This only updates the row. Nothing reaches the unit until apply.
          info.value = value;
        }

      }
    );
    tableModel.setSortable(true);

    myView = new TableView<Info<T>>(tableModel);
    myView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myView.setExpandableItemsEnabled(false);

    myPanel = new JPanel(new BorderLayout());
    final ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myView);
    // This is called from the constructor, so an override runs before the subclass's own field
    // initializers.
    initDecorator(decorator);
    myPanel.add(decorator.createPanel(), BorderLayout.CENTER);
  }

  protected void initDecorator(final ToolbarDecorator decorator) {
    // By default the table offers no add, remove or move actions, since rows come only from the
    // facet's units.
    decorator.disableAddAction();
    decorator.disableRemoveAction();
    decorator.disableUpDownActions();
  }

  private class MyItemRenderer extends JPanel implements TableCellRenderer {
    /**
     * createComboBox calls the abstract configureValueEditorCombo, so the subclass configures this
     * combo while the outer constructor is still running.
     */
    private final ComboBox myComboBox = createComboBox();

    private MyItemRenderer() {
      super(new BorderLayout());
      add(myComboBox, BorderLayout.CENTER);
      myComboBox.setBorder(null);
    }

    public Component getTableCellRendererComponent(
      final JTable table,
      final Object value,
      final boolean isSelected,
      final boolean hasFocus,
      final int row, final int col
    ) {
      setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      myComboBox.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
      // The value comes from the second column's valueOf, so it is a T or null. That is why the
      // unchecked cast below holds.
      myComboBox.getModel().setSelectedItem(value);
      //noinspection unchecked
      customizeValueRenderer(myComboBox, (T) value);
      return this;
    }
  }

  private ComboBox createComboBox() {
    final ComboBox comboBox = new ComboBox();
    comboBox.setBorder(null);
    configureValueEditorCombo(comboBox);
    return comboBox;
  }

  public JComponent getComponent() {
    return myPanel;
  }

  protected abstract void configureValueEditorCombo(ComboBox comboBox);

  protected abstract void customizeValueRenderer(ComboBox comboBox, T value);

  @NotNull
  protected abstract String getValueColumnName();

  @Nullable
  protected abstract T getSettingValue(PersistencePackage unit);
  protected abstract void setSettingValue(PersistencePackage unit, T value);

  private void reinitInfos() {
    // A one-element array serves as a counter that the anonymous function can change. It numbers
    // nameless units 1, 2, and so on, in the order the facet lists them.
    final int[] anonymousCounter = new int[]{0};
    final List<Info<T>> infos = ContainerUtil.mapNotNull(
      myFacet.getPersistenceUnits(),
      new Function<PersistencePackage, Info<T>>() {
        public Info<T> fun(final PersistencePackage unit) {
          String unitName = unit.getName().getValue();
          if (StringUtil.isEmpty(unitName)) {
            final PsiFile file = unit.getContainingFile();
            // Example: two nameless units in files a.xml and b.xml get numbers 1 and 2 with those
            // file names. A unit that has no containing file uses "<nowhere>".
            unitName = PersistenceMessages.message("anonymous.unit.title", ++anonymousCounter[0], file != null ? file.getName() : "<nowhere>");
          }
          // The function never returns null, so every unit gets a row, seeded with its currently
          // stored value.
          return new Info<T>(unit, unitName, getSettingValue(unit));
        }
      }
    );
    myView.getListTableModel().setItems(infos);
  }

  public void apply() throws ConfigurationException {
    for (final Info<T> info : myView.getListTableModel().getItems()) {
      // Rows for units that are no longer valid are skipped, and their edits are lost when
      // reinitInfos rebuilds the rows.
      if (info.unit.isValid()) {
        setSettingValue(info.unit, info.value);
      }
    }
    // Rebuilding after the writes makes the rows show what getSettingValue now returns for each
    // unit.
    reinitInfos();
  }

  public JComponent createComponent() {
    return myPanel;
  }

  public boolean isModified() {
    for (final Info<T> info : myView.getListTableModel().getItems()) {
      // Compares with equals, null-safe; each row is checked against the value currently stored
      // for its unit.
      final T stored = getSettingValue(info.unit);
      // Example: a row value of null against a stored "x" counts as modified, while null against
      // null does not.
      if (info.value == null ? stored != null : !info.value.equals(stored)) {
        return true;
      }
    }
    return false;
  }

  public void reset() {
    reinitInfos();
  }

  /**
   * Nothing is released here, and createComponent and getComponent keep returning the same panel.
   */
  public void disposeUIResources() {

  }

  protected T getSelectedValue() {
    final Info<T> info = myView.getSelectedObject();
    // This returns null both when no row is selected and when the selected row's value is null, so
    // callers cannot tell the two apart.
    return info == null ? null : info.value;
  }
}
