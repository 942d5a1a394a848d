package t3.utils.docsview;

import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.document.ContainerField;
import t3.utils.document.Field;

/**
 * The key column: the field's name with its type badge; given a value converter and separators,
 * the value (after valueSeparator) and the type (between typePrefix and typeSuffix) follow the name.
 */
public class DocsTreeViewKeyLabelProvider extends TypeIconTreeLabelProvider {
	protected final DBValueConverter valueConverter;
	protected final String valueSeparator;
	protected final String typePrefix;
	protected final String typeSuffix;

	/**
	 * @param valueConverter null: no value after the name
	 * @param typePrefix null: no type after the name
	 */
	public DocsTreeViewKeyLabelProvider(boolean showTypeIcons, Display display, DBValueConverter valueConverter, String valueSeparator, String typePrefix, String typeSuffix) {
		super(showTypeIcons, display);
		this.valueConverter = valueConverter;
		// A null separator becomes ": " and a null suffix becomes "", so only typePrefix decides
		// whether the type is shown.
		this.valueSeparator = valueSeparator == null ? ": " : valueSeparator;
		this.typePrefix = typePrefix;
		this.typeSuffix = typeSuffix == null ? "" : typeSuffix;
	}

	@Override
	public String getText(Object element) {
		if (!(element instanceof Field))
			return super.getText(element);
		Field field = (Field)element;
		StringBuilder text = new StringBuilder(field.getName());
		// Containers get no value after the name. With the default separator, a value written as 5
		// gives "count: 5".
		if (valueConverter != null && !(field instanceof ContainerField))
			text.append(valueSeparator).append(valueConverter.convertValueToString(field.getValue()));
		// With prefix " (" and suffix ")", the type's display name follows in brackets, such as
		// "count: 5 (name)".
		if (typePrefix != null)
			text.append(typePrefix).append(field.getType().getDisplayName()).append(typeSuffix);
		return text.toString();
	}
}
