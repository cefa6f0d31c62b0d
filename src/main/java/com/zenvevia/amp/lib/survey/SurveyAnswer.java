/*
 * Adds no fields or behaviour of its own; everything, including the text shown, comes from Item.
 */
package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

/**
 * One answer of a survey question, read from the SurveyAnswer table. It is an Item so the menu
 * adapter can show it as a row: the answer text is the item name.
 */
public class SurveyAnswer extends Item
{
	private static final long serialVersionUID = 1L;
}
