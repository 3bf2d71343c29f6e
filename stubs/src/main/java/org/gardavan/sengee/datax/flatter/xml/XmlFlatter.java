// Stand-in for the maker's XmlFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter.xml;

import java.util.List;

import org.dom4j.Element;
import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;

/**
 * Flattens dom4j elements: a name is the child element of that name (several give a list), "@a"
 * the attribute a; a leaf element's value is its trimmed text.
 */
public class XmlFlatter extends StructureDataFlatter {
    public XmlFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        super(metadata);
    }

    @Override
    protected Object child(Object node, String name) {
        if (node instanceof Element) {
            Element element = (Element) node;
            if (name.startsWith("@")) {
                return element.attributeValue(name.substring(1));
            }
            List<Element> elements = element.elements(name);
            if (elements.isEmpty()) {
                return null;
            }
            return elements.size() == 1 ? elements.get(0) : elements;
        }
        return super.child(node, name);
    }

    @Override
    protected Object toValue(Object node) {
        if (node instanceof Element && ((Element) node).elements().isEmpty()) {
            return ((Element) node).getTextTrim();
        }
        return node;
    }
}
