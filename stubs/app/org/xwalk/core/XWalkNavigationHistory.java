// Stand-in for Crosswalk's XWalkNavigationHistory: the pages that finished loading in an XWalkView,
// and the current one among them.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

	public enum Direction {BACKWARD, FORWARD}

	private final XWalkView m_view;
	private final List<String> m_urls = new ArrayList<>();
	private int m_current = -1;

	XWalkNavigationHistory(XWalkView view) {
		m_view = view;
	}

	void add(String url) {
		m_urls.subList(m_current + 1, m_urls.size()).clear();
		m_urls.add(url);
		m_current = m_urls.size() - 1;
	}

	public boolean canGoBack() {
		return m_current > 0;
	}

	public void navigate(Direction direction, int steps) {
		int target = m_current + (direction == Direction.BACKWARD ? -steps : steps);
		if(target >= 0 && target < m_urls.size()) {
			m_current = target;
			m_view.navigate(m_urls.get(target), 0, false);
		}
	}
}
