/*
 * Singly linked list with a sentinel head node whose data stays null; elements start at head.next
 * and listCount tracks the size apart from the links. Every positional operation walks from the
 * head, so get, add and remove by index take time proportional to the position, while contains,
 * remove(E) and addAll call get inside a loop and grow quadratically.
 */
package es.meltelin.rpgframework.data;

public class DataList<E> {
	/**
	 * DataList.java
	 * Lista enlazada de datos, donde cada Node contiene al dato y una referencia al siguiente.
	 */
	
	private Node head = new Node(null);
	private int listCount=0;
	
	private class Node{
		Node next = null;
		E data = null;
		
		public Node(E _data){
			next = null;
			data = _data;
		}
		public Node(E _data, Node _next){
			next = _next;
			data = _data;
		}
		
		public E getData(){
			return data;
		}
		
		public void setData(E _data){
			data = _data;
		}
		
		public Node getNext(){
			return next;
		}
		
		public void setNext(Node _next){
			next = _next;
		}
	}
	
	public void clear(){
		head = new Node(null);
		listCount = 0;
	}
	
	public void add(E data){
		Node temp = new Node(data);
		Node current = head;
		
		while(current.getNext() != null){
			current = current.getNext();
		}
		current.setNext(temp);
		listCount++;
	}
	
	public void addAll(DataList<E> datas){
		if (datas != null){
			for (int t = 0; t < datas.size(); t++){
				this.add(datas.get(t));
			}
		}
	}
	
	public void add(E data, int index){
		Node temp = new Node(data);
		Node current = head;
		
		// The walk stops one short of index, so index 0 or 1 inserts at the front and index 3
		// inserts after the second element; an index past the end appends.
		for (int i=1; i<index && current.getNext()!=null; i++){
			current = current.getNext();
		}
		temp.setNext(current.getNext());
		current.setNext(temp);
		listCount++;
	}
	
	public E get(int index){
		E ret = null;
		
		// A negative index, or one equal to the size of a non-empty list, returns null instead of
		// throwing.
		if (index >= 0){
			Node current = head.getNext();
			for(int i=0; i<index; i++){
				if (current.getNext() == null)
					return ret;

				current = current.getNext();
			}
			if (current != null){
				ret = current.getData();
			}
		}
		return ret;
	}
	
	public E remove(int index){
		E ret;
		if (index < 0 || index >= size())
			throw new ArrayIndexOutOfBoundsException();
		
		// Starting at the sentinel leaves current on the node before the target, so removing index
		// 0 needs no special case.
		Node current = head;
		for(int i=0; i<index; i++){
			if(current.getNext() == null)
				throw new ArrayIndexOutOfBoundsException();
			
			current = current.getNext();
		}
		ret = current.getNext().getData();
		current.setNext(current.getNext().getNext());
		listCount--;
		
		return ret;
	}
	
	public E remove(E data){
		E ret = null;
		for (int t = 0; t < this.size(); t++){
			// Only the first element equal to data is removed, with equals called on the stored
			// element.
			if (this.get(t).equals(data)){
				return this.remove(t);
			}
		}
		
		return ret;
	}
	
	public int size(){
		return listCount;
	}
	
	public boolean contains(E elemento){
		boolean ret = false;
		for (int t = 0; t < this.size(); t++){
			if (this.get(t).equals(elemento)){
				return true;
			}
		}
		return ret;
	}
}
