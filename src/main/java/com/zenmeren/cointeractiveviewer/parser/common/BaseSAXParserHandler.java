/*
 * Drives a SAX parse through a stack of delegates. parseWithRootDelegate resets the state, pushes
 * the root delegate and runs a reader from createXMLReader. Element and text events go to the top
 * delegate, which may push others for nested content. endDocument pops what is left, then runs the
 * queued tasks.
 */
package com.zenmeren.cointeractiveviewer.parser.common;

import com.zenmeren.commons.webservice.BaseServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX handler that hands every event to the delegate on top of a stack. A delegate pushed during
 * the start of an element is popped (after its beforePopDelegate) when that element ends, so one
 * delegate instance can be pushed again for the next element. Work that needs the whole document
 * (names resolved against elements that may come later) is queued with runAtEndOfDocument.
 */
public class BaseSAXParserHandler extends BaseServiceHandler {

	/**
	 * Set to false so that entities and DTDs the document names from outside are not loaded.
	 */
	private static final String[] DISABLED_FEATURES = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd" };

	private final ArrayList<BaseSAXParserDelegate> delegates = new ArrayList<BaseSAXParserDelegate>();
	/** Element depth at the time each delegate was pushed. */
	private final ArrayList<Integer> delegateDepths = new ArrayList<Integer>();
	private final ArrayList<Runnable> endOfDocumentTasks = new ArrayList<Runnable>();
	private int depth;

	/**
	 * A namespace-aware reader that loads no external entity or DTD. A feature the reader does not
	 * know keeps its own default.
	 */
	public static XMLReader createXMLReader(ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader xmlReader = factory.newSAXParser().getXMLReader();
		for (String feature : DISABLED_FEATURES) {
			try {
				xmlReader.setFeature(feature, false);
			} catch (SAXException e) {
				// Not supported by this reader
			}
		}
		xmlReader.setContentHandler(handler);
		return xmlReader;
	}

	/**
	 * Parses the stream with rootDelegate receiving the root element and everything no other
	 * delegate takes. The stream is not closed.
	 */
	protected synchronized void parseWithRootDelegate(InputStream inputStream, BaseSAXParserDelegate rootDelegate) throws Exception {
		// All stack state lives on the instance and is reset for each parse, so the handler can be
		// reused. synchronized keeps two parses on one instance from sharing that state.
		delegates.clear();
		delegateDepths.clear();
		endOfDocumentTasks.clear();
		depth = 0;
		// Recorded at depth 0, which the endElement loop excludes, so the root delegate leaves
		// only in endDocument.
		pushServiceHandlerDelegate(rootDelegate);
		createXMLReader(this).parse(new InputSource(inputStream));
	}

	protected void parseWithRootDelegate(File file, BaseSAXParserDelegate rootDelegate) throws Exception {
		InputStream inputStream = new FileInputStream(file);
		try {
			parseWithRootDelegate(inputStream, rootDelegate);
		} finally {
			inputStream.close();
		}
	}

	public void pushServiceHandlerDelegate(BaseSAXParserDelegate delegate) {
		delegates.add(delegate);
		delegateDepths.add(depth);
	}

	/**
	 * Runs after the whole document was parsed and every delegate popped, in the order queued.
	 */
	public void runAtEndOfDocument(Runnable task) {
		endOfDocumentTasks.add(task);
	}

	private BaseSAXParserDelegate getCurrentDelegate() {
		return delegates.isEmpty() ? null : delegates.get(delegates.size() - 1);
	}

	private void popDelegate() {
		BaseSAXParserDelegate delegate = delegates.remove(delegates.size() - 1);
		delegateDepths.remove(delegateDepths.size() - 1);
		delegate.beforePopDelegate();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Raised before forwarding, so a delegate pushed during this call records the depth of the
		// element now starting.
		depth++;
		BaseSAXParserDelegate delegate = getCurrentDelegate();
		if (delegate != null)
			delegate.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// For example, the root delegate handles <page> at depth 1 and pushes D, recorded at 1.
		// The child <item> at depth 2 starts and ends in D, since nothing was recorded at depth 2.
		// When <page> ends at depth 1, D is popped first, so the root delegate receives that end.
		// Every delegate recorded at that depth is popped.
		while (!delegates.isEmpty() && delegateDepths.get(delegateDepths.size() - 1) == depth && depth > 0)
			popDelegate();
		BaseSAXParserDelegate delegate = getCurrentDelegate();
		if (delegate != null)
			delegate.endElement(uri, localName, qName);
		// Lowered last, so both the pop test and endElement see the depth of the element that is
		// ending.
		depth--;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		BaseSAXParserDelegate delegate = getCurrentDelegate();
		if (delegate != null)
			delegate.characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		while (!delegates.isEmpty())
			popDelegate();
		// Runs a copy and clears the queue first, so a task that queues another does not disturb
		// the loop. A task queued that way is not run in this pass.
		ArrayList<Runnable> tasks = new ArrayList<Runnable>(endOfDocumentTasks);
		endOfDocumentTasks.clear();
		for (Runnable task : tasks)
			task.run();
	}
}
