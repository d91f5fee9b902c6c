/*
 * Toolbar actions that page through rows in the result panel found in the data context. update
 * enables an action only when a panel is present and ready and the subclass's isEnabled agrees.
 * actionPerformed passes the panel to the subclass, which calls reload with a start row and a
 * boolean flag. Row numbers start at 1, as the pageStart > 1 checks show.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.PlatformIcons;

import icons.DatabaseIcons;

import javax.swing.Icon;

public abstract class PageAction extends DumbAwareAction {

  public PageAction(Icon icon) {
    super(null, null, icon);
  }

  /**
   * Called only with a non-null panel that is ready.
   */
  protected abstract boolean isEnabled(TableResultPanel tableResultEditor);
  protected abstract void actionPerformed(TableResultPanel panel);

  @Override
  public void update(AnActionEvent e) {
    TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    e.getPresentation().setEnabled(panel != null && panel.isReady() && isEnabled(panel));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (panel == null) return;
    actionPerformed(panel);
  }

  public static class First extends PageAction {
    public First() {
      super(DatabaseIcons.Play_first);
    }

    @Override
    protected boolean isEnabled(TableResultPanel resultPanel) {
      // Enabled whenever the current page does not begin at row 1.
      return resultPanel.getPageStart() > 1;
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel) {
      resultPanel.reload(1, true);
    }
  }

  public static class Last extends PageAction {
    public Last() {
      super(DatabaseIcons.Play_last);
    }

    @Override
    protected boolean isEnabled(TableResultPanel resultPanel) {
      // Enabled while rows remain past the page end, for example when the page ends at 100 of 250
      // rows.
      return resultPanel.getPageEnd() < resultPanel.getTotal();
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel) {
      final int ps = resultPanel.getPageSize();
      // Passes the page size negated as the start, using 100 when the page size is not positive; a
      // page size of 50 gives -50.
      resultPanel.reload(-(ps > 0 ? ps : 100), true);
    }
  }

  public static class Next extends PageAction {
    public Next() {
      super(DatabaseIcons.Play_forward);
    }

    @Override
    protected boolean isEnabled(TableResultPanel resultPanel) {
      return resultPanel.getPageEnd() < resultPanel.getTotal();
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel) {
      // The next page starts right after the current end: a page ending at 100 reloads from 101.
      resultPanel.reload(resultPanel.getPageEnd() + 1, true);
    }
  }

  public static class Previous extends PageAction {
    public Previous() {
      super(DatabaseIcons.Play_back);
    }

    @Override
    protected boolean isEnabled(TableResultPanel resultPanel) {
      return resultPanel.getPageStart() > 1;
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel) {
      // Passes the current page start, never less than 1, with the flag set to false, unlike every
      // other page action.
      resultPanel.reload(Math.max(1, resultPanel.getPageStart()), false);
    }
  }

  public static class Reload extends PageAction {
    public Reload() {
      super(PlatformIcons.SYNCHRONIZE_ICON);
    }

    @Override
    protected boolean isEnabled(TableResultPanel tableResultEditor) {
      // Enabled only when the panel has non-empty query text to run again.
      return !StringUtil.isEmpty(tableResultEditor.getQueryText());
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel) {
      // Reloads from the current page start.
      resultPanel.reload(resultPanel.getPageStart(), true);
    }
  }
}
