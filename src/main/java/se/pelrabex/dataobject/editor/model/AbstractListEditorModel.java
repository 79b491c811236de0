/*
 * Keeps an ordered list of elements and at most one selected element, plus two flags that say
 * whether the selection can move up or down, and publishes each change as a bound property
 * ("content", "selection", "allowUp", "allowDown", "commited") through the JGoodies Model base.
 * Subclasses supply titles and the creation of new elements. Changes to the content copy the old
 * list first so listeners get a distinct old value. remove clears the selection, while moves and
 * setContent call setSelection again so the move flags follow the selected element's new position.
 */
package se.pelrabex.dataobject.editor.model;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.list.SelectionInList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A model for list editors that keeps an ordered content, a selection and
 * whether the selection can be moved up or down.
 */
public abstract class AbstractListEditorModel<T> extends Model{

    /**
     * True only while the selected element is not first in a list of more than one element; set
     * only through setSelection.
     */
    private boolean allowUp;


    private boolean allowDown;

    private boolean commited;

    private SelectionInList<T> selection;


    private T selectedElement;

    private Set<T> changed = new HashSet<T>();
    
    private List<T> content;

    
    
    public AbstractListEditorModel(){
        
        content = new ArrayList<T>();
    }
    
    public AbstractListEditorModel(List<T> content){
        
        // Copies the given list, so later edits here leave the caller's list untouched.
        this.content = new ArrayList<T>(content);
    }


    public abstract void setTitle(T element, String title);
    
    public abstract String getTitle(T element);
    
    public abstract T createNew();
    
    public void add(T element){
        
        // A snapshot is needed because the same list object is mutated; firing it as both old and
        // new value would compare equal, and the property change support would send no event.
        List<T> old = new ArrayList<T>(content);
        
        content.add(element);
        
        firePropertyChange("content", old, content);
    }
    
    public void remove(T element){
        
        List<T> old = new ArrayList<T>(content);
        content.remove(element);
        firePropertyChange("content", old, content);
        // Selection is cleared after every removal, even when another element was selected.
        setSelection(null);  
    }
    
    public void setSelection(T element){
        
        T old = selectedElement;
        
        // An element not in the content, including null, clears the selection rather than
        // selecting something missing.
        if(content.contains(element))
            selectedElement = element;
        else
            selectedElement = null;
        
        firePropertyChange("selection", old, selectedElement);
        
        // Example with three elements: index 0 gives down true and up false; index 2 gives up true
        // and down false; index 1 gives both. With one element, index 0 takes the first branch and
        // both flags come out false.
        if(selectedElement != null){
            int selectionIndex = content.indexOf(selectedElement);
            boolean canMoveAtAll = (content.size() > 1);
            
            if(selectionIndex == 0){
                
                setAllowDown(canMoveAtAll);
                setAllowUp(false);
            }
            else if(selectionIndex == (content.size() -1)){
                setAllowDown(false);
                setAllowUp(canMoveAtAll);
            }
            else{
                setAllowDown(canMoveAtAll);
                setAllowUp(canMoveAtAll);
            }
        }
        else{
            
            setAllowDown(false);
            setAllowUp(false);
        }
    }
    
    public T getSelection(){
        
        return selectedElement;
    }
    
    public void moveUp(T element){
        
        int index = content.indexOf(element);
        
        // An absent element (-1) or the first one (0) cannot move up, so nothing changes and no
        // event fires.
        if(index < 1)
            return;
        
        List<T> old = new ArrayList<T>(content);
        
        content.remove(index);
        content.add(index -1, element);
        firePropertyChange("content", old, content);
        // The moved element may be the selected one or its neighbour, so the flags are worked out
        // again from the selection's current index.
        setSelection(selectedElement);
    }
    
    public void moveDown(T element){
        
        int index = content.indexOf(element);
        
        // Absent elements and the last element cannot move down.
        if(index == -1 || index >= (content.size()-1))
            return;
        
        List<T> old = new ArrayList<T>(content);
        
        content.remove(index);
        content.add(index +1, element);
        firePropertyChange("content", old, content);
        setSelection(selectedElement);
    }
    
    public boolean isAllowDown() {
        return allowDown;
    }
    
    public boolean isAllowUp() {
        return allowUp;
    }
    
    public void dispose(){
        
        if(selection != null)
            selection.release();
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        // No copy is needed for the old value, because a new list replaces this one.
        List<T> old = this.content;
        this.content = new ArrayList<T>(content);
        firePropertyChange("content", old, this.content);
        // The previous selection survives only if the new content contains it; otherwise it is
        // cleared.
        setSelection(selectedElement);
    }
    
    private void setAllowUp(boolean allow){

        boolean old = allowUp;
        allowUp = allow;
        // Boolean property events fire only when the value actually changes.
        firePropertyChange("allowUp", old, allowUp);
    }
    
    private void setAllowDown(boolean allow){

        boolean old = allowDown;
        allowDown = allow;
        firePropertyChange("allowDown", old, allowDown);
    }

    public boolean isCommited() {
        return commited;
    }

    public void setCommited(boolean commited) {
        
        boolean old = this.commited;
        this.commited = commited;
        firePropertyChange("commited", old, this.commited);
    }
}
