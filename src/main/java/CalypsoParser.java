/*
 * Reduces SAX events to three hooks for subclasses. An element holding only text arrives once,
 * through handleValue with its trimmed text; an element with children is reported by name through
 * startElement and endElement. Each open element sits on a stack with a text buffer that is nulled
 * when its first child appears.
 */
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class CalypsoParser extends DefaultHandler {
    class Element {
	String name;
	StringBuffer content;
	Element( String name ) {
	    this.name = name;
	    content = new StringBuffer();
	}
    }
    Stack stack = new Stack();
    
    public void startElement( String namespace, String localName,
				String qName, Attributes attr )
			throws SAXException
    {
	if (!stack.empty()) {
	    Element top = (Element)stack.peek();
	    if (top.content != null) {
		// The parent is reported late: for <a><b>x</b></a> the calls are startElement("a"),
		// handleValue("b","x"), endElement("a"), and any text in a before b is discarded.
		startElement(top.name);
		top.content = null;
	    }
	}
	stack.push(new Element(localName));
    }
    
    public void characters(char [] ch, int off, int len) {
	Element top = (Element)stack.peek();
	if (top.content != null) {
	    top.content.append(ch, off, len);
	}
    }
    
    public void endElement( String ns, String localName, String qName )
	    throws SAXException
    {
	Element top = (Element)stack.pop();
	if (top.content != null) {
	    handleValue( localName, top.content.toString().trim() );
	} else {
	    endElement(top.name);
	}
    }
    
    protected void startElement( String name ) {
    }
    
    protected void handleValue( String name, String content ) {
    }
    
    protected void endElement( String name ) {
    }
}
