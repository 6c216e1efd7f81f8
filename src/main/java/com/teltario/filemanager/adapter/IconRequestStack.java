/*
 * Last-in-first-out holder of icon requests, so the newest request is served first, with a
 * parallel stack of paths kept in step.
 */
package com.teltario.filemanager.adapter;

import java.util.Stack;

class IconRequestStack {
	private Stack<IconRequest> requests;
	private Stack<String>      paths;
	
	final FileListAdapter2 adapter;
	
	IconRequestStack(FileListAdapter2 _adapter) {
		adapter  = _adapter;
		requests = new Stack<>();
		paths    = new Stack<>();
	}
	
	public IconRequest pop() {
		// Both stacks pop together to stay aligned; popping when empty throws EmptyStackException.
		paths.pop();
		return requests.pop();
	} 
	
	public void push(IconRequest request) {
		paths.push(request.file.getAbsolutePath());
		requests.push(request);
	}
	
	public boolean isEmpty() {
		return requests.empty();
	}
	
	public void clear() {
		requests.clear();
		paths.clear();
	}
}
