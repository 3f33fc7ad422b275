/*
 * Launches the advice screen for a given advice id and defines a holder for one advice card's
 * display data. open builds an explicit Intent for ActivityAdviceController, attaches the id under
 * the extra key "advice_id" and starts it from the given activity, so the receiving screen must
 * read that same key. PlaceAdvicesStruct only stores its constructor values, including a place
 * position and an advice position, and returns them through getters.
 */
package com.f2p.face2place.managers;

import android.content.Intent;

import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.advices.ActivityAdviceController;
import com.f2p.face2place.handlers.jsonformats.GetAdvicesList;

public class AdviceManager
{
    /**
     * The id travels as a String extra; a null id is still put and is read back as null by the
     * started screen.
     */
    public static void open(NavigationActivity activity, String adviceId)
    {
        Intent intent = new Intent(activity, ActivityAdviceController.class);
        intent.putExtra("advice_id", adviceId);
        activity.startActivity(intent);
    }

    /**
     * Static nested class, unlike the response models, so it can be created without any enclosing
     * instance.
     */
    public static class PlaceAdvicesStruct
    {
        private String id, title, text, distance, image;
        private GetAdvicesList.GetAdvicesMap map;
        private Integer placePosition;
        private Integer advicePosition;
        private String cardType;

        public PlaceAdvicesStruct(String id, String title, String text, String distance, String image, GetAdvicesList.GetAdvicesMap map, Integer placePosition, Integer advicePosition, String cardType)
        {
            this.id = id;
            this.title = title;
            this.text = text;
            this.distance = distance;
            this.image = image;
            this.map = map;
            this.placePosition = placePosition;
            this.advicePosition = advicePosition;
            this.cardType = cardType;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getText() { return text; }
        public String getDistance() { return distance; }
        public String getImage() { return image; }
        public GetAdvicesList.GetAdvicesMap getMap() { return map; }
        public Integer getPlacePosition() { return placePosition; }
        public Integer getAdvicePosition() { return advicePosition; }
        public String getCardType() { return cardType; }
    }
}
