package t3.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.utils.DocsOptions;

/**
 * A document whose root entry is the child named by rootName. It refers to itself as its own reference
 * and always has type DOCUMENT.
 */
public class DocumentAttribute extends MessageNode {

	// Field names are looked up by name in registerConverters
	private String rootName;
	private int order;

	/**
	 * Set by every addChild call and reported by isDirty. The constructor clears it, and nothing
	 * shown here clears it again.
	 */
	protected volatile boolean dirty;
	public boolean cBv;

	/**
	 * Set on a document the user inserted into the shown page; it is not part of the result and is
	 * not numbered with it.
	 */
	public transient boolean added;

	public DocumentAttribute(){
		this("", "");
	}

	public DocumentAttribute(String name, String rootName){
		super(name);
		this.dirty = false;
		this.cBv = false;
		this.rootName = rootName;
		this.reference = this;
		this.type = FieldType.DOCUMENT;
		this.order = 0;
	}

	public DocumentNode findRootEntry(){
		return getChild(rootName);
	}

	@SuppressWarnings("rawtypes")
	public Object getRootValue(){
		DocumentNode md = findRootEntry();
		// Null when no child carries the root name.
		if(md == null) return null;
		return md.getValue();
	}

	public Object resolve(DocsOptions options){
		DocumentNode md = findRootEntry();
		if(md == null) return null;
		return md.accept(options);
	}

	public String getRootName(){
		return rootName;
	}

	/**
	 * The root entry, the node of the document's id.
	 */
	public DocumentNode getNode(){
		return findRootEntry();
	}

	/**
	 * The node of the document's id, as getNode; null when the document has none.
	 */
	public DocumentNode getId(){
		return findRootEntry();
	}

	/**
	 * Direct children of the given type come first. When deep is set, the findByType matches of
	 * each container child follow them.
	 */
	public List collectByType(FieldType type, boolean deep){
		List list = getChildren().stream().filter(md -> md.getType() == type).collect(Collectors.toList());
		if(deep){
			for(DocumentNode md : getChildren().stream().filter(md -> md instanceof ContainerNode).collect(Collectors.toList()))
				list.addAll(((ContainerNode)md).findByType(type));
		}
		return list;
	}

	/**
	 * The fields of the document: its own only (topLevel), or all of them at any depth, parents
	 * before their children.
	 */
	public List<DocumentNode> getFields(boolean topLevel) {
		if (topLevel) {
			return getChildren();
		}
		List<DocumentNode> fields = new ArrayList<>(getDescendants());
		fields.remove(this);
		return fields;
	}

	@Override
	protected void sortChildren() {
		// Expects value to hold an ArrayList of children. A fresh array is built on every call.
		ArrayList<DocumentNode> list = (ArrayList<DocumentNode>) value;
		sortedChildren = new DocumentNode[]{};
		sortedChildren = list.toArray(sortedChildren);
		int size = list.size();
		int start = 0;
		// The root entry stays in front, the rest gets sorted
		if(!list.isEmpty() && list.get(start).name.equals(rootName)) start ++;
		// Only index 0 is checked, so a root entry further down is sorted like any other child.
		Arrays.sort(sortedChildren, start, size, fieldOrder);
	}

	@Override
	public void addChild(DocumentNode md) {
		dirty = true;
		super.addChild(md);
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDirty() {
		return dirty;
	}

	@Override
	public String getLabelPrefix(){
		return "";
	}

	public DocumentAttribute copyNode(){
		// Children are added through addChild, so the copy is marked dirty as soon as one child is
		// copied. Its order starts at 0 and is not taken from this node.
		DocumentAttribute copy = new DocumentAttribute();
		copy.rootName = this.rootName;
		copy.reference = copy;
		copy.name = this.name;
		for(DocumentNode md : getChildren())
			copy.addChild(md.copy());
		return copy;
	}

	// Registers the serialized aliases of this class and its fields
	public static void registerConverters(XStream xStream){
		// Each field gets three aliases, so serialized data that uses any of them maps onto the
		// same field.
		xStream.aliasType("t3.utils.document.g", DocumentAttribute.class);
		try{
			// getDeclaredField fails at run time if a field is renamed. The aliases after the
			// failing one are then not registered, and only a log entry shows it.
			xStream.aliasField("aWq",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("rootName").getName());
			xStream.aliasField("bge",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("order").getName());
			xStream.aliasField("bgf",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("dirty").getName());
			xStream.aliasField("bgg",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("cBv").getName());
			xStream.aliasField("aXs",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("rootName").getName());
			xStream.aliasField("bhg",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("order").getName());
			xStream.aliasField("bhh",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("dirty").getName());
			xStream.aliasField("bhi",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("cBv").getName());
			xStream.aliasField("aXO",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("rootName").getName());
			xStream.aliasField("bhI",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("order").getName());
			xStream.aliasField("bhJ",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("dirty").getName());
			xStream.aliasField("bhK",DocumentAttribute.class,DocumentAttribute.class.getDeclaredField("cBv").getName());
		}catch(NoSuchFieldException ex){
			Logger.error(ex,"Field not found");
		}
	}

	@Override
	public DocumentNode copy() {
		return this.copyNode();
	}
}
