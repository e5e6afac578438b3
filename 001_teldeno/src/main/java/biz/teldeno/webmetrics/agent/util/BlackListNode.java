package biz.teldeno.webmetrics.agent.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class BlackListNode {
	 /**
	  * A match must end exactly on a node with this flag set, so adding "example.com" does not
	  * match "a.example.com", while "*.example.com" does.
	  */
	 public boolean canTerminate = false;
	 public HashMap<String, BlackListNode> children;

	public BlackListNode() {
		children = new HashMap<String, BlackListNode>();
	}

	public boolean match(String host) {
		String[] tokens = tokenizeHost(host);
		tokens = reverse(tokens);

		if (validTokens(tokens)) 
			return match(this, 0, tokens);
		else 
			return false;
	}

	public void add(String host) {
		// Tokenize the host and reverse it.
		String[] tokens = tokenizeHost(host);
		tokens = reverse(tokens);

		if (validTokens(tokens)) 
			add(tokens);
	}

	private void add(String[] tokens) {
		BlackListNode currentNode = this;

		for (int index = 0, length = tokens.length; (length > index); index++) {

			if (currentNode.children.containsKey(tokens[index]))
				currentNode = currentNode.children.get(tokens[index]);
			else {
				BlackListNode newNode = new BlackListNode();
				String token = tokens[index];

				currentNode.children.put(token, newNode);
				currentNode = newNode;
			}
		}
		// Make sure that currentNode isn't null
		if(currentNode != null)
			currentNode.canTerminate = true;
	}

	private static String[] tokenizeHost(String host) {
		if (host != null) {
			// split discards trailing empty strings, so "example.com." is accepted, but a leading
			// or doubled dot yields an empty label.
			String removeProtocol = host.replaceFirst("http(s)?://", "");
			return removeProtocol.split("\\.");
		}
		else
			return new String[0];
	}

	private static boolean validTokens(String[] tokens) {
		for (String token: tokens)
			if (token.compareTo("") == 0)
				return false;
		return true;
	}

	private static String[] reverse(String[] tokens) {
		// Arrays.asList is a view of the array, so this reverses the array in place and returns
		// that same array.
		Collections.reverse(Arrays.asList(tokens));
		return tokens;
	}

	private static boolean match(BlackListNode currentNode, int index, String[] tokens) {
		if (index == tokens.length) 
			return currentNode.canTerminate;
		else
		{
			if (currentNode.children.size() == 0) 
				return false;

			// The exact label is tried first; if that path fails, the "*" branch is tried, so both
			// alternatives are explored by backtracking.
			if (currentNode.children.containsKey(tokens[index])) {
				if (match(currentNode.children.get(tokens[index]), index + 1, tokens))
					return true;
			}
			if (currentNode.children.containsKey("*")) {
				if (match(currentNode.children.get("*"), index + 1, tokens))
					return true;
			}
			return false;
		}
	}

}
