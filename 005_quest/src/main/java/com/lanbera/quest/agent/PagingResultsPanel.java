/*
 * A Swing row that shows the result range, a page chooser and previous/next buttons for paged
 * search results, plus an icon whose tooltip lists the search's log messages. init must run first:
 * it stores the search provider and property source and builds the components, wiring the buttons
 * and the editable page combo to listener objects. setSearchResults recomputes the page count and
 * current page from the results and page size, refills the combo and enables the buttons.
 * getPageSearchResults turns a page number into a first-hit number and asks the provider to search
 * again.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.SearchLogSink;
import com.lanbera.quest.search.SearchResults;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This component provides a paging interface for search results.
 * Example: Results 1-10 out of 1000.
 * <<Previous | Next>>
 *
 * Page: (combo)
 *
 * Message Folder image
 */

public class PagingResultsPanel extends JPanel
	implements
		DesignAwareComponent,
		ResultsBrowserComponent
{
	/**
	 * Used by Designer.
	 */
	boolean designMode = false;

	/**
	 * Latest results and the page size they were shown with; setSearchResults replaces both.
	 */
	SearchResults searchResults;
	SearchProviderComponent searchProvider;

	GridBagLayout layout = new GridBagLayout();
	JLabel messageLabel = new JLabel();
	JLabel imageLabel = new JLabel();
	JLabel pageLabel = new JLabel();
	JButton previousButton = new JButton();
	JButton nextButton = new JButton();
	JComboBox pageCombo = new JComboBox();

	/**
	 * Number of hits per page.
	 */
	int pageSize;
	/**
	 * Total number of pages.
	 */
	int pageCount;
	/**
	 * True only while setSearchResults refills the page combo.
	 */
	boolean updatingPageCombo = false;
	/**
	 * Current page (1-based).
	 */
	int currentPage;

	/**
	 * Property source passed to QAgentUtil.setupComponent along with each named component.
	 */
	PropertySource designContext;

	/**
	 * Each component's name is set before setupComponent receives it, and both buttons start
	 * disabled until results arrive. The image label is not added here; setSearchResults adds it
	 * only when results carry messages.
	 */
	private void initComponents()
	{
		QAgentUtil.setupComponent(this, designContext);
		imageLabel.setName("labelImage");
		QAgentUtil.setupComponent(imageLabel, designContext);
		imageLabel.setBorder(null);
		previousButton.setName("buttonPrevious");
		previousButton.setEnabled(false);
		QAgentUtil.setupComponent(previousButton, designContext);
		previousButton.setBorderPainted(false);
		previousButton.setBorder(null);
		nextButton.setName("buttonNext");
		nextButton.setEnabled(false);
   	QAgentUtil.setupComponent(nextButton, designContext);
		nextButton.setBorderPainted(false);
		nextButton.setBorder(null);
		messageLabel.setName("labelMessage");
		QAgentUtil.setupComponent(messageLabel, designContext);
    setLayout( layout );
    pageLabel.setName("labelPage");
    QAgentUtil.setupComponent(this.pageLabel, this.designContext);
    pageCombo.setName("pageCombo");
   	QAgentUtil.setupComponent(pageCombo, designContext);

		this.add( messageLabel , new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		this.add( pageLabel , new GridBagConstraints( 2, 0, 1, 1, 0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		this.add( pageCombo, new GridBagConstraints( 3, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		this.add( previousButton, new GridBagConstraints( 4, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		this.add( nextButton, new GridBagConstraints( 5, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

  	// Editable so that a page number can be typed; the listener also receives the combo's editor
  	// component.
  	pageCombo.setEditable( true );

    previousButton.addActionListener(new PreviousPageListener(this));
    nextButton.addActionListener(new NextPageListener(this));
    Component cb = pageCombo.getEditor().getEditorComponent();
		pageCombo.addActionListener(new PageNumberFieldListener(this, cb));
	}

	/**
	 * @see ResultsBrowserComponent#setSearchResults(SearchResults,int)
	 */
	public void setSearchResults(SearchResults results, int pageSize)
	{
		this.searchResults = results;
		this.pageSize = pageSize;

		// The message icon is added in column 0 only when there are messages. Its tooltip is HTML
		// with one line per message, the cause's message appended, and levels above WARNING in
		// bold. getParent() must be non-null here because validate is called on it.
		if (results != null && results.getMessageCount() > 0)
		{
			add(imageLabel , new GridBagConstraints( 0, 0, 1, 1, 0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
      Enumeration e = results.getMessages();
      StringBuffer sbuf = new StringBuffer( "<html>" );
      int i = 0;
      while( e.hasMoreElements() )
      {
      	if (++i > 1) sbuf.append( "<br>" );
      	SearchLogSink.LogMessage msg = (SearchLogSink.LogMessage) e.nextElement();
      	String text = msg.getText();
      	if (msg.getCause() != null && msg.getCause().getMessage() != null)
      		text += " " + msg.getCause().getMessage();
       	if (msg.getLevel() > SearchLogSink.WARNING )
       		sbuf.append( "<b>" ).append( text ).append( "</b>" );
      	else
       		sbuf.append( text );
      }
      sbuf.append( "</html>" );
 			imageLabel.setToolTipText(sbuf.toString());
			getParent().validate();
		}
		else
		{
			remove( imageLabel );
		}

		// pageSize must be positive. For example, with 95 hits, page size 10 and first hit 21, the
		// current page is 20/10+1 = 3, the page count is 9 plus 1 for the remainder = 10, and the
		// last hit is 30; with first hit 91, the last hit of 100 is cut to 95.
		if (results != null && results.getTotalHits() != 0)
		{
			int hitCount = results.getTotalHits();
			int firstHitNo = results.getStart();
			int currentPageNo = (firstHitNo - 1) / pageSize + 1;
			pageCount = hitCount / pageSize;
			if (hitCount % pageSize != 0) pageCount++;
			int lastHitNo = firstHitNo + pageSize - 1;
			if (lastHitNo > hitCount) lastHitNo = hitCount;
			// Special case - there is a search but no hits.
			if (firstHitNo == 0) lastHitNo = 0;

			String [] args = new String []
			{
				firstHitNo + "",
				lastHitNo + "",
				hitCount + ""
			};
			messageLabel.setText(Messages.getMessage("message.results.found.text", args ));
			this.updatingPageCombo = true;
			pageCombo.removeAllItems();
			for (int i = 1; i <= pageCount; i++)
				pageCombo.addItem(new Integer(i));
			updatingPageCombo = false;

			// With a single page, both buttons end up disabled.
			if (currentPageNo == pageCount)
				nextButton.setEnabled( false );
			else
				nextButton.setEnabled( true );
			if (currentPageNo == 1)
				previousButton.setEnabled( false );
			else
				previousButton.setEnabled( true );
			currentPage = currentPageNo;
		}
		else
		{
			nextButton.setEnabled( false );
			previousButton.setEnabled( false );
  		messageLabel.setText (Messages.getMessage("message.nothing.found.text"));
		}
	}

	/**
	 * Requests the page with the specified number from the search provider.
	 */
	public void getPageSearchResults(int pageno)
	{
		// For example, page 3 with page size 10 starts at hit 21.
		int firstHitNo = (pageno - 1) * pageSize + 1;
		this.searchProvider.search (firstHitNo, false);
	}

	/**
	 * Sets the search provider and property source, then builds the components.
	 */
	public void init ( PropertySource context, SearchProviderComponent provider)
	{
		this.searchProvider = provider;
		this.designContext = context;

		enableEvents( AWTEvent.WINDOW_EVENT_MASK );
		// Exceptions from building the components are printed and swallowed, which can leave the
		// panel partly built.
		try
		{
			initComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setDesignMode (boolean designMode)
	{
		this.designMode = designMode;
	}
}
