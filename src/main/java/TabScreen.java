/**
 * Widget that shows one page at a time from ChoiceList tabs kept in a singly linked list through
 * nextTab. Selecting a tab, or moving within one, calls refresh, which detaches all children,
 * mounts the current cell's tile, sets the title label and restarts the AnimationQueue with that
 * cell's animation. update widens the clip, shows the page counter and the previous/next arrows
 * from the neighbouring cells, carries out any reset requested through onCommand, then advances
 * the queue. The ScriptRunner built in the constructor sends commands back to onCommand and feeds
 * the queue.
 */
public class TabScreen extends Widget implements CommandListener {

  ChoiceList tabHead = null;
  ChoiceList activeTab = null;
  AnimationQueue tabController;
  ScriptRunner panel = null;
  boolean resetPending;

  TabScreen(Widget parent) {
    super(new Rect(0, 0, parent.bounds.width, parent.bounds.height));
    tabController = null;
    // Initial clip; update replaces it with one that is 8 pixels larger on every side.
    clip = new Rect(0, 0, 465, 386);
    parent.appendChild(this);
    // Builds two tabs: the first gets entries 133, 119, 124 and 134 to 138, and the second gets
    // only 140, which showDefaultTab selects.
    ChoiceList tab = addTab();
    tab.add(133, -1);
    tab.add(119, 25);
    tab.add(124, 26);
    tab.add(134, -1);
    tab.add(135, -1);
    tab.add(136, -1);
    tab.add(137, -1);
    tab.add(138, -1);
    addTab().add(140, -1);
    panel = new ScriptRunner(AppletLoader.assets);
    tabController = new AnimationQueue(panel);
    tabController.root = this;
    // The runner's commands come back through onCommand, and the queue is its sink.
    panel.setListener(this);
    panel.setSink(tabController);
  }

  ChoiceList addTab() {
    ChoiceList tab = new ChoiceList();
    // Prepends the new tab, so findTab searches the newest tabs first.
    tab.nextTab = tabHead;
    tabHead = tab;
    return tab;
  }

  ChoiceList findTab(int id) {
    for (ChoiceList tab = tabHead; tab != null; tab = tab.nextTab) {
      // The first tab whose selectById accepts the id is returned; the result is null when no tab
      // does.
      if (tab.selectById(id)) {
        return tab;
      }
    }
    return null;
  }

  void update(int step) {
    clip.y = -8;
    clip.x = -8;
    clip.width = 481;
    clip.height = 402;
    Widget hint = AppletLoader.assets.findWidget(139, 1520);
    Widget prevArrow = AppletLoader.assets.findWidget(139, 1520, 1521);
    Widget nextArrow = AppletLoader.assets.findWidget(139, 1520, 1526);
    Label counter = (Label) AppletLoader.assets.findWidget(139, 1520, 1531);
    hint.setVisible(false);
    prevArrow.setVisible(false);
    nextArrow.setVisible(false);
    counter.setVisible(false);
    if (activeTab != null) {
      // The counter is shown as page / count only when the tab has more than one entry.
      if (activeTab.getCount() > 1) {
        counter.setText(new StringBuffer().append(Integer.toString(activeTab.getPageNumber())).append(" / ")
            .append(Integer.toString(activeTab.getCount())).toString());
        counter.setVisible(true);
      }
      // Arrow captions are the second child of each arrow widget; they are filled from the first
      // Label child of the neighbouring cell's tile.
      Label prevLabel = (Label) prevArrow.firstChild.nextSibling;
      Label nextLabel = (Label) nextArrow.firstChild.nextSibling;
      Widget prevWidget = activeTab.previous(false).tile;
      if (prevWidget != null && prevWidget.firstChild != null && prevWidget.firstChild instanceof Label) {
        hint.setVisible(true);
        prevArrow.setVisible(true);
        prevLabel.setText(((Label) prevWidget.firstChild).text);
      }
      Widget nextWidget = activeTab.next(false).tile;
      if (nextWidget != null && nextWidget.firstChild != null && nextWidget.firstChild instanceof Label) {
        hint.setVisible(true);
        nextArrow.setVisible(true);
        nextLabel.setText(((Label) nextWidget.firstChild).text);
      }
    }
    // A reset from command 81 restarts the current cell's animation: the queue is cleared, settled
    // with advance(0), and given the animation again before the normal advance.
    if (resetPending) {
      resetPending = false;
      tabController.clearAll();
      tabController.advance(0);
      if (activeTab != null) {
        Cell cell = activeTab.current();
        if (cell.animation != null) {
          tabController.addNow(cell.animation);
        }
      }
    }
    tabController.advance(step);
    super.update(step);
  }

  void onCancel() {
    showDefaultTab();
  }

  void showDefaultTab() {
    selectTab(140);
  }

  boolean hasPrevious() {
    return activeTab.previous(false) != null;
  }

  boolean hasNext() {
    return activeTab.next(false) != null;
  }

  void goPrevious() {
    if (hasPrevious()) {
      activeTab.previous(true);
      refresh();
    }
  }

  void goNext() {
    if (hasNext()) {
      activeTab.next(true);
      refresh();
    }
  }

  void selectTab(int id) {
    ChoiceList tab = findTab(id);
    if (tab != null) {
      activeTab = tab;
      refresh();
    }
  }

  void refresh() {
    resetPending = false;
    setHintsVisible(false);
    tabController.clearAll();
    tabController.advance(0);
    // Detaches children until none remain, so only the current tile ends up mounted.
    while (firstChild != null) {
      firstChild.detach();
    }
    if (activeTab != null) {
      Cell cell = activeTab.current();
      Widget tabWidget = cell.tile;
      if (tabWidget != null) {
        Label tabLabel = (Label) AppletLoader.assets.findWidget(139, 1518, 1519);
        if (tabWidget.firstChild != null && tabWidget.firstChild instanceof Label) {
          tabLabel.setText(((Label) tabWidget.firstChild).text);
        } else {
          // If the tile has no leading Label, the title is set to Util.zeroByte.
          tabLabel.setText(Util.zeroByte);
        }
        appendChild(tabWidget);
        tabWidget.update(0);
        if (cell.animation != null) {
          tabController.addNow(cell.animation);
        }
      }
    }
  }

  void setHintsVisible(boolean visible) {
    AppletLoader.assets.findWidget(141, 1547).setVisible(visible);
  }

  @Override
  public void onCommand(int id) {
    // Id 81 defers an animation restart to the next update; 82 and 83 show and hide widget
    // 141/1547; all other ids are ignored.
    switch (id) {
      case 81: {
          resetPending = true;
          break;
        }
      case 82: {
          setHintsVisible(true);
          break;
        }
      case 83:
        setHintsVisible(false);
        break;
    }
  }
}
