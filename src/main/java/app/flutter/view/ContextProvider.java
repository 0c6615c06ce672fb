package app.flutter.view;

import y4.h_2;

public interface ContextProvider {
    public h_2 getContext();
}
