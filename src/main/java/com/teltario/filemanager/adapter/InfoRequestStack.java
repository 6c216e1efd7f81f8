/*
 * Last-in-first-out holder of info requests, so the newest directory is handled first, with a
 * parallel stack of paths kept in step.
 */
package com.teltario.filemanager.adapter;

import java.util.Stack;

class InfoRequestStack {
	private Stack<InfoRequest> requests;
	private Stack<String>      paths;
	
	final InfoLoader loader;
	InfoRequestStack(InfoLoader _loader) {
		loader = _loader;
		
		requests = new Stack<InfoRequest>();
		paths    = new Stack<String>();
	}
	
	public InfoRequest pop() {
		// Both stacks pop together to stay aligned; popping when empty throws EmptyStackException.
		paths.pop();
		return requests.pop();
	}
	
	public void push(InfoRequest request) {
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
