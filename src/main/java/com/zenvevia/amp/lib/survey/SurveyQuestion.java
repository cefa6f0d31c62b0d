/*
 * Plain holder filled through its setters; the answers are typed as Item so they can go straight
 * into a menu adapter.
 */
package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * One survey question, read from the SurveyQuestion table, with its answers in Rank order.
 */
public class SurveyQuestion
{
	private int id;
	private String text;
	/**
	 * Starts empty, so getAnswers never returns null unless setAnswers is given null.
	 */
	private List<Item> answers = new ArrayList<Item>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public List<Item> getAnswers()
	{
		return answers;
	}

	public void setAnswers(List<Item> answers)
	{
		this.answers = answers;
	}
}
