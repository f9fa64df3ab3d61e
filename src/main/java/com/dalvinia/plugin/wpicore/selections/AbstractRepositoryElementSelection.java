/*
 * Adapts a selection of at most one repository element to the JFace structured-selection
 * interface. Subclasses supply the element through getElement, and isEmpty, size, getFirstElement,
 * toArray, toList and iterator all derive from it, giving either an empty view or a single-item
 * view. Equality combines the repository with the element and also requires the exact same runtime
 * class.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

public abstract class AbstractRepositoryElementSelection implements
		IRepositoryElementSelection, IStructuredSelection {
	
	public AbstractRepositoryElementSelection(Repository repo, String source) {
		_repository = repo;
		_source = source;
	}
	
	public AbstractRepositoryElementSelection(AbstractRepositoryElementSelection copy) {
		_repository = copy._repository;
		_source = copy._source;
	}
	
	final public Repository _repository;
	final public String _source;
	
	protected abstract Object getElement();
	
	public Repository getRepository() {
		return _repository;
	}
	
	public String getSource() { return _source; }
	
	public boolean isEmpty() {
		if (getElement()==null) {
			return true;
		}
		return false;
	}
	
	public Object getFirstElement() {
		return getElement();
	}
	
	@Override
	public Iterator<?> iterator() {
		return toList().iterator();
	}
	
	public int size() {
		return (getElement()!=null ? 1 : 0);
	}
	
	public Object[] toArray() {
		Object element = getElement();
		if (element==null) {
			return new Object[0];
		} else {
			return new Object[] { element };
		}
	}
	
	public List<?> toList() {
		Object element = getElement();
		if (element==null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(element);
		}
	}

	/**
	 * Comparing getClass rather than using instanceof keeps two different subclasses unequal even
	 * when they hold the same element and repository. The source string is not compared.
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj==null || obj.getClass()!=getClass()) return false;
		
		AbstractRepositoryElementSelection that = (AbstractRepositoryElementSelection)obj;
		
		return Utils.equal(_repository, that._repository) &&
				Utils.equal(getElement(), that.getElement());
	}

	public int hashCode() {
		// The repository hash is rotated by 3 bits so that an element and a repository with equal
		// hashes do not always cancel to zero in the XOR.
		return Utils.lookupHash(getElement()) ^ Integer.rotateLeft(Utils.lookupHash(_repository),3);
	}
	
}
