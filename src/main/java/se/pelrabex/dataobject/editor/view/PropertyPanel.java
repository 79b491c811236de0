package se.pelrabex.dataobject.editor.view;

import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

import se.pelrabex.dataobject.editor.model.PropertyModel;

public abstract class PropertyPanel<T extends PropertyModel> extends JPanel {
	//identifies this panel in the dialog's context handling
	private String contextString;	

	/**
	 * The context string is compared with equals in the dialog's setContext, so it should not be
	 * null.
	 */
	public PropertyPanel(String contextString) {
		this.contextString = contextString;
	}
	
	public abstract void dispose();
	
	public abstract void setModel(T model);
	
	public abstract boolean hasOwnLeftBorder();
	
	public abstract void setActive(boolean active);
	
	public abstract String getTitle();
	
	public abstract String getIconName();
	
	/**
	 * Default implementation does nothing, override if there
	 * are changes that need flushing.
	 */
	public CompletableFuture<Void> flush() {
		return CompletableFuture.completedFuture(null);
	}
	
	public final String getContextString() {
		return contextString;
	}
	
	/**
	 * Get the loaded state of this panel.
	 * @return <code>true</code> in the default implementation
	 */
	public boolean isLoaded() {
		return true;
	}
	
	/**
	 * Receives the part after '|' of a requested context, such as "name" in "general|name".
	 * Default implementation does nothing.
	 */
	public void setPanelContext(String panelContext) {
	}
	
	/**
	 * Whether this panel is flushed when the object is read-only.
	 * @return <code>false</code> in the default implementation
	 */
	public boolean isWriteToNonEditable() {
		return false;
	}
}
